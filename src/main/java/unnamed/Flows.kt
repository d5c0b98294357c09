package unnamed

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import com.nothingsecure.MainActivity
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * TaskState has a single value, and the holder starts at null.
 */
enum class TaskState { stop }

object IdiomStoreHolder {
    @JvmField var stateRef: TaskState? = null
}

class PendingAction(private val action: () -> Unit) {
    operator fun invoke() = action()
}

class DialogContent(val view: TextView, val text: String)

// Puts the next text into a dialog that is still open.
class DialogStep(private val dialog: Dialog, private val content: DialogContent) {
    operator fun invoke() {
        // A closed dialog keeps its old text: a step that fires after dismissal changes nothing.
        if (dialog.isShowing) content.view.text = content.text
    }
}

/**
 * The continuation is resumed only after the action returns, so the suspended caller sees its
 * effects. If the action throws, c is not resumed.
 */
class ActionResumer(private val action: PendingAction, private val c: CancellableContinuation<Unit>) : () -> Unit {
    override fun invoke() {
        action()
        c.resume(Unit)
    }
}

/**
 * Resumes without running anything, so the caller waiting for authentication goes on either way.
 */
class FailureResumer(private val c: CancellableContinuation<Unit>) : () -> Unit {
    override fun invoke() = c.resume(Unit)
}

/**
 * onAuthenticationFailed is not overridden, so a single rejected attempt calls neither handler and
 * the prompt stays open.
 */
class AuthCallback(private val onSuccess: () -> Unit, private val onError: () -> Unit) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError()
}

// The idle watch's steps on the main thread: 1 and 4 (start, end) clear the idle time, 3 tells the
// app is closing; a tick (2) has nothing to show.
class TimeoutUiTask(private val activity: MainActivity, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            // Any kind other than 1, 3 or 4 does nothing.
            1, 4 -> activity.idleTime = 0
            3 -> Toast.makeText(activity, activity.a_idioms.text(47), Toast.LENGTH_SHORT).show()
        }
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

// Reads the vault's lists off the main thread, then closes the loading dialog.
class DataLoader(private val activity: MainActivity, private val dialog: Dialog) {
    suspend fun load(receiver: EmptyReceiver) {
        // refresh runs in the caller's context. Only the dismissal is moved to the main thread,
        // where a Dialog must be touched.
        activity.refresh()
        withContext(Dispatchers.Main) { dialog.dismiss() }
    }
}
