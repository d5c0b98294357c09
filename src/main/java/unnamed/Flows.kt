package unnamed

import android.app.Dialog
import com.nothingsecure.MainActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

enum class TaskState { stop }

object IdiomStoreHolder {
    @JvmField var stateRef: TaskState? = null
}

class PendingAction
class DialogContent
class DialogStep(private val dialog: Dialog, private val content: DialogContent) {
    operator fun invoke() {
        TODO("issue 7")
    }
}

class ActionResumer(private val action: PendingAction, private val c: CancellableContinuation<Unit>) : () -> Unit {
    override fun invoke() {
        TODO("issue 7")
    }
}

class FailureResumer(private val c: CancellableContinuation<Unit>) : () -> Unit {
    override fun invoke() {
        TODO("issue 7")
    }
}

class AuthCallback(private val onSuccess: () -> Unit, private val onError: () -> Unit) : androidx.biometric.BiometricPrompt.AuthenticationCallback()

class TimeoutUiTask(private val activity: MainActivity, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TODO("issue 7")
    }
}

enum class TimerState { stop }

object TimerStatus {
    var state: TimerState? = null
}

class EmptyReceiver {
    companion object {
        @JvmField val DEFAULT = EmptyReceiver()
    }
}

class DataLoader {
    suspend fun load(receiver: EmptyReceiver) {
        TODO("issue 7")
    }
}
