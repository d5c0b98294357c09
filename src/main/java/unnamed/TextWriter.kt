/*
 * Activity helpers for biometric prompts, alerts, and the loading and archive-option dialogs, plus
 * the awaitDelay pause used by background jobs. Both custom dialogs go through showDialogView,
 * which inflates, secures and shows them, then returns the view so callers can find their widgets.
 * Button and option clicks go to listener objects with a numeric tag.
 */
@file:JvmName("TextWriter")

package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

fun FragmentActivity.authenticate(onSuccess: () -> Unit, onError: () -> Unit) {
    // The prompt delivers its results to AuthCallback on the main executor.
    val biometricPrompt = BiometricPrompt(this, mainExecutor, AuthCallback(onSuccess, onError))
    val promptInfo = BiometricPrompt.PromptInfo.Builder().apply{
        setTitle("G2")
        // Device credential is allowed as a fallback, which is why no negative button is set: the
        // library rejects one in that combination.
        setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        setConfirmationRequired(true)
    }.build()

    biometricPrompt.authenticate(promptInfo)
}

fun Activity.showDialogView(layoutId: Int, dialog: Dialog): View {
    // Inflating with a null root means the root element's own layout_ attributes are not applied.
    val dialogView = LayoutInflater.from(this).inflate(layoutId, null)
    dialog.setContentView(dialogView)
    // A transparent window background leaves only the inflated layout's own background visible.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // Keeps the dialog content out of screenshots and the recent-apps preview
    dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    dialog.show()
    return dialogView
}

fun Activity.showAlert(
    title: String,
    message: String,
    positive: String,
    negative: String,
    onPositive: () -> Unit,
    onNegative: () -> Unit
): AlertDialog {
    val builder = AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        setPositiveButton(positive, DialogClickListener(onPositive, 0))
        setNegativeButton(negative, DialogClickListener(onNegative, 1))
    }
    val alert = builder.create()
    alert.show()
    return alert
}

fun Activity.showLoading(pref: SharedPreferences): LoadingDialogHolder {
    // The shared task state is reset to stop before the loading dialog appears.
    IdiomStoreHolder.stateRef = TaskState.stop
    val loadDialog = Dialog(this)
    val loadView = showDialogView(R.layout.load, loadDialog)
    // Not cancelable, so back presses and outside taps cannot dismiss it while work runs.
    loadDialog.setCancelable(false)
    val unSpecifiedLoadingText = loadView.findViewById<TextView>(R.id.load_information)
    loadView.findViewById<TextView>(R.id.info).text = IdiomStore(pref, 0).text(18)
    // The holder carries the dialog and its load_information text view, so callers can update the
    // text and close the dialog.
    return LoadingDialogHolder(loadDialog, unSpecifiedLoadingText)
}

fun Activity.showArchiveOptions(
    leftDrawable: Int,
    rightDrawable: Int,
    onLeft: (Dialog) -> Unit,
    onRight: (Dialog) -> Unit
) {
    val archiveDialog = Dialog(this)
    val archiveView = showDialogView(R.layout.archive_oprtions, archiveDialog)
    val imageLeft = archiveView.findViewById<ConstraintLayout>(R.id.left)
    val imageLeftIcon = archiveView.findViewById<ShapeableImageView>(R.id.left_icon)
    val imageRight = archiveView.findViewById<ConstraintLayout>(R.id.right)
    val imageRightIcon = archiveView.findViewById<ShapeableImageView>(R.id.right_icon)
    imageLeftIcon.setImageResource(leftDrawable)
    imageRightIcon.setImageResource(rightDrawable)
    // Each listener receives its callback, the dialog and a side tag: 0 for left and 1 for right.
    imageLeft.setOnClickListener(OptionClickListener(onLeft, archiveDialog, 0))
    imageRight.setOnClickListener(OptionClickListener(onRight, archiveDialog, 1))
}

// Shows the text on the main thread, then waits a little longer when the "delay" setting is on
suspend fun awaitDelay(
    pref: SharedPreferences,
    view: TextView,
    text: String
) {
    // This short delay is a suspension point, so a cancelled job stops here before it touches the
    // view.
    delay(10.milliseconds)
    withContext(Dispatchers.Main) {
        view.text = text
    }
    // An unset "delay" counts as on, which gives about 310 ms in total; with the setting off, the
    // pause is only the first 10 ms.
    if(pref.getBoolean("delay", true)) {
        delay(300.milliseconds)
    }
}
