package unnamed

import android.app.Dialog
import android.content.SharedPreferences
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity

fun saveCredentials(
    prefs: SharedPreferences, user: String, salt: String, pin: Int, count: Int, code: String,
    entries: MutableList<ConfigHolder>, activity: MainActivity, manager: RecordAdapter, messages: IdiomStore,
    statusView: TextView, common: IdiomStore, note: String, progressDialog: Dialog
) {
    TODO("issue 6")
}

fun finishRegistration(activity: MainActivity, progressDialog: Dialog, waitDialog: Dialog) {
    TODO("issue 6")
}

suspend fun handleDialog(
    activity: MainActivity, prefs: SharedPreferences, dialog: Dialog, view: TextView, session: String,
    imageAction: ImageViewAction, activityAction: ActivityAction, callback: ActivityCallback,
    key: String, algo: String, raw: Boolean
) {
    TODO("issue 6")
}

class ImageViewAction(private val activity: MainActivity, private val view: ShapeableImageView, private val kind: Int)
class ActivityAction(private val activity: MainActivity, private val kind: Int)
class ActivityCallback(private val activity: MainActivity, private val kind: Int)

class RememberAction(private val activity: MainActivity) {
    operator fun invoke() {
        TODO("issue 6")
    }
}
