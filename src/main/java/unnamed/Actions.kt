package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import com.nothingsecure.R
import java.io.File

class ValueHolder<T> { var value: T? = null }

class IntHolder { var value = 0 }

class LoadingDialogHolder(val dialog: Dialog, val text: TextView)

// Shows the progress of a file run: kind 0 an imported file (AES), kind 1 a stored one (the chosen algo).
class ProgressUpdater(private val dialog: Dialog, private val statusView: TextView, private val activity: MainActivity, private val kind: Int) {
    operator fun invoke(percent: Int) {
        // Kind 0 is always AES; any other kind uses the stored algo, AES when unset.
        val algo = if (kind == 0) "AES" else activity.pref.getString("algo", "AES")
        // For example "DESede 50%".
        statusView.text = "$algo $percent%"
    }
}

// Ends a file run: kind 1 (an imported file) also empties the path field.
class FinishHandler(private val dialog: Dialog, private val activity: MainActivity, private val kind: Int) {
    operator fun invoke() {
        dialog.dismiss()
        if (kind == 1) activity.requireViewById<EditText>(R.id.path).setText("")
        activity.refresh()
    }
}

// Puts a deciphered entry (title ESC description) into the entry dialog's inputs.
class SaveCallback(private val firstInput: EditText, private val config: ConfigHolder, private val secondInput: EditText,
                   private val statusView: TextView, private val dialog: Dialog) {
    operator fun invoke(plain: String) {
        // If the entry dialog was closed before deciphering ended, its inputs are left alone.
        if (!dialog.isShowing) return
        // Title is the text before the first ESC (27) and description the text after it; Validator
        // has already made sure an ESC is present.
        firstInput.setText(plain.substringBefore(27.toChar()))
        secondInput.setText(plain.substringAfter(27.toChar()))
        statusView.text = config.label
    }
}

// A deciphered entry is valid when it holds the separator character.
class Validator(private val separator: Int) {
    /**
     * For example, separator 27 accepts only text that contains ESC.
     */
    operator fun invoke(text: String) = text.indexOf(separator.toChar()) >= 0
}

// Puts the saved entry into the activity's list in place of the one with its id, and empties the description.
class SetupAction(private val activity: MainActivity, private val config: ConfigHolder, private val secondInput: EditText, private val kind: Int) {
    operator fun invoke(entry: ConfigEntry) {
        // Matching on id makes a save of an existing entry replace it rather than add a duplicate.
        val at = activity.entries.indexOfFirst { (it as ConfigEntry).id == entry.id }
        // A new id is appended at the end; an existing one keeps its place in the list.
        if (at < 0) activity.entries.add(entry) else activity.entries[at] = entry
        activity.manager.show(activity.entries)
        secondInput.setText("")
    }
}

/**
 * Uses external app storage when it is available, otherwise internal files.
 */
fun exportFile(activity: Context) = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "archive.export")

// Kind 2 exports the archive to a file; the other closes the entry dialog after a save.
class DialogAction private constructor(private val activity: MainActivity, private val dialog: Dialog, private val icon: ShapeableImageView?,
                                       private val idioms: IdiomStore?, private val kind: Int) : View.OnClickListener {
    constructor(activity: MainActivity, dialog: Dialog, icon: ShapeableImageView) : this(activity, dialog, icon, null, 1)
    constructor(activity: MainActivity, dialog: Dialog, idioms: IdiomStore, kind: Int) : this(activity, dialog, null, idioms, kind)

    operator fun invoke() {
        dialog.dismiss()
        if (kind == 2) {
            // true overwrites an earlier export.
            activity.entryStore.copyTo(exportFile(activity), true)
            // idioms is set only by the four-argument constructor, so kind 2 needs that one; every
            // other kind needs the icon constructor.
            Toast.makeText(activity, idioms!!.text(0) + ": " + exportFile(activity), Toast.LENGTH_SHORT).show()
        } else icon!!.setImageResource(R.drawable.match)
    }

    override fun onClick(v: View?) = invoke()
}

class DismissAction(private val dialog: Dialog, private val kind: Int) {
    operator fun invoke() = dialog.dismiss()
}

// (dialog, activity) starts a new, empty archive; (activity, dialog) imports the exported one.
class ArchiveDialogClick private constructor(private val dialog: Dialog, private val activity: MainActivity, private val import: Boolean) : View.OnClickListener {
    constructor(dialog: Dialog, activity: MainActivity) : this(dialog, activity, false)
    constructor(activity: MainActivity, dialog: Dialog) : this(dialog, activity, true)

    override fun onClick(v: View?) {
        // Import overwrites the archive with the export; otherwise the archive becomes an empty
        // file.
        if (import) exportFile(activity).copyTo(activity.entryStore, true) else activity.entryStore.writeText("")
        // Read again with the current key and algo; a line that fails to decipher is titled "#id".
        activity.entries = readEntries(activity.entryStore, activity.pref)
        activity.manager.show(activity.entries)
        dialog.dismiss()
    }
}

class OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

class AlertParams {
    @JvmField var title: CharSequence? = null
    @JvmField var message: CharSequence? = null
    @JvmField var positiveButtonText: CharSequence? = null
    @JvmField var positiveButtonListener: DialogInterface.OnClickListener? = null
}

class AlertDialogBuilder(private val context: Context) {
    @JvmField val params = AlertParams()

    fun create(): AlertDialog = AlertDialog.Builder(context).setTitle(params.title).setMessage(params.message)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener).create()
}

class OptionClickListener(private val action: (Dialog) -> Unit, private val dialog: Dialog, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) = action(dialog)
}

class DialogClickListener(private val action: () -> Unit, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = action()
}
