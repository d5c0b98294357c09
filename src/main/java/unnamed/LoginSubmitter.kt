/*
 * Waits, reads the login form fields, and saves the credentials with a fresh random salt on the IO
 * dispatcher. If the remember box is checked, it runs a remember step, then refreshes the activity
 * and finishes registration on the main thread.
 */
package unnamed

import android.app.Dialog
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.nothingsecure.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.SecureRandom
import java.util.Base64

class LoginSubmitter(
    private val activity: MainActivity,
    private val statusView: TextView,
    private val progressDialog: Dialog,
    private val userField: EditText,
    private val pinField: EditText,
    private val codeView: TextView,
    private val countView: TextView,
    private val noteField: EditText,
    private val rememberBox: CheckBox,
    private val waitDialog: Dialog
) {
    suspend operator fun invoke() {
        // This wait happens before any field is read, so the values read below are the ones
        // present after the wait.
        awaitDelay(
            activity.pref,
            statusView,
            activity.a_idioms.text(19)
        )

        val preferences = activity.pref
        val username = userField.text.toString()

        // The salt is 16 random bytes in unpadded Base64. That is 128 bits, which at 6 bits per
        // character needs 22 characters.
        val salt = Base64.getEncoder().withoutPadding().encodeToString(SecureRandom().generateSeed(16))
        // parseInt throws NumberFormatException for an empty or non-numeric field, and this
        // happens before anything is saved.
        val pinInt = Integer.parseInt(pinField.text.toString())

        val code = codeView.text.toString()
        val countInt = Integer.parseInt(countView.text.toString())

        val note = noteField.text.toString()

        withContext(Dispatchers.IO) {
            saveCredentials(
                preferences,
                username,
                salt,
                pinInt,
                countInt,
                code,
                activity.entries,
                activity,
                activity.manager,
                IdiomStore(preferences, 7),
                statusView,
                IdiomStore(preferences, 0),
                note,
                progressDialog
            )
        }



        // The remember step runs only after saveCredentials has returned.
        if (rememberBox.isChecked) {
            withContext(Dispatchers.IO) {
                RememberAction(activity, username)()
            }
        }

        activity.refresh()

        // The dialogs are finished on the main thread after the save and the refresh.
        withContext(Dispatchers.Main) {
            finishRegistration(activity, progressDialog, waitDialog)
        }
    }
}
