package unnamed

import android.app.Dialog
import android.widget.TextView
import com.nothingsecure.RegisterActivity
import kotlinx.coroutines.CoroutineScope

class MatchResultBlock(private val dialog: Dialog, private val activity: RegisterActivity, private val message: ValueHolder<String>,
                       private val icon: IntHolder, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TODO("issue 3")
    }
}

fun finishRegistration(dialog: Dialog, statusView: TextView, activity: RegisterActivity) {
    TODO("issue 3")
}
