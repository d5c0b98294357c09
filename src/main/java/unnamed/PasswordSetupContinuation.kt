/*
 * Continues a password dialog step. It first passes idiom text 1 and the status view to
 * awaitDelay, then branches on the case index. Case 0 loads a key from preferences and hands it,
 * the config entry's text, the entry store and a SaveCallback to applyCipher. Every other index
 * builds setup, dialog and dismiss actions and passes them, with both inputs and the config
 * entry's id, to handleEntry. The types expected of config, dialogView and data change with the
 * branch.
 */
package unnamed

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity

class PasswordSetupContinuation(
    private val caseIndex: Int,
    private val activity: MainActivity,
    private val statusView: TextView,
    private val firstInput: EditText,
    private val secondInput: EditText,
    private val config: ConfigHolder,
    private val dialog: Dialog,
    private val dialogView: View,
    private val data: Any?
) {
    suspend operator fun invoke() {
        val preferences = activity.pref
        val idioms = activity.a_idioms

        // This call comes before the branch, so it runs for both cases before any cipher or entry
        // handling starts.
        awaitDelay(
            preferences,
            statusView,
            idioms.text(1)
        )

        when (caseIndex) {
            0 -> {
                val prefs = activity.pref
                val key = loadKey(
                    prefs,
                    null,
                    false
                )
                // Case 0 needs config to be a ConfigEntry, dialogView a TextView and data an
                // IdiomStore; any other type makes these casts throw ClassCastException.
                val entryText = (config as ConfigEntry).text
                val store = activity.entryStore
                val saveCallback = SaveCallback(
                    firstInput,
                    config,
                    secondInput,
                    dialogView as TextView,
                    dialog
                )
                // The validator is built with the fixed value 27 and handed to applyCipher
                // unchanged.
                val validator = Validator(27)
                val message = (data as IdiomStore).text(2)
                // The algorithm name is read from the "algo" preference and is "AES" when that key
                // is unset.
                applyCipher(
                    activity,
                    key,
                    prefs,
                    entryText,
                    store,
                    saveCallback,
                    validator,
                    message,
                    prefs.getString("algo", "AES").toString()
                )
            }
            else -> {
                val store = activity.entryStore
                val setup = SetupAction(
                    activity,
                    config,
                    secondInput,
                    1
                )
                // In this branch dialogView must be a ShapeableImageView and data a Dialog, unlike
                // case 0 where they are a TextView and an IdiomStore.
                val shapeView = dialogView as ShapeableImageView
                val dialogAction = DialogAction(
                    activity,
                    dialog,
                    shapeView
                )
                val dialogArg = data as Dialog
                val dismissAction = DismissAction(
                    dialogArg,
                    0
                )
                val entryId = (config as ConfigEntry).id
                // The preferences read at the top of invoke are reused here, and entryId comes
                // from the same ConfigEntry cast.
                handleEntry(
                    activity,
                    preferences,
                    store,
                    statusView,
                    firstInput,
                    secondInput,
                    setup,
                    dialogAction,
                    dismissAction,
                    false,
                    entryId
                )
            }
        }
    }
}
