package unnamed

import android.app.Dialog
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import com.nothingsecure.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A login is saved as a new vault entry: the user is its title, the other values its description.
fun saveCredentials(
    prefs: SharedPreferences, user: String, salt: String, pin: Int, count: Int, code: String,
    entries: MutableList<ConfigHolder>, activity: MainActivity, manager: RecordAdapter, messages: IdiomStore,
    statusView: TextView, common: IdiomStore, note: String, progressDialog: Dialog
) {
    val plain = "$user${27.toChar()}salt $salt\nPIN $pin\ncount $count\ncode $code\n$note"
    // The algorithm falls back to AES when none is stored.
    val text = encipherText(prefs.getString("algo", "AES").toString(), loadKey(prefs), plain.toByteArray())
    val entry = ConfigEntry(nextId(entries), text, user)
    // The archive gets a new list first. The shared list is changed only on the main thread, where
    // the adapter reads it.
    writeEntries(activity.entryStore, entries + entry)
    activity.runOnUiThread {
        entries.add(entry)
        manager.show(entries)
        statusView.text = messages.text(0)
    }
}

fun finishRegistration(activity: MainActivity, progressDialog: Dialog, waitDialog: Dialog) {
    progressDialog.dismiss()
    waitDialog.dismiss()
}

// Sets the vault key (the dialog's text, or the unlock password when left blank) and algorithm,
// enciphering the archive's entries again so they stay readable; unreadable entries are kept as they are.
suspend fun handleDialog(
    activity: MainActivity, prefs: SharedPreferences, dialog: Dialog, view: TextView, session: String,
    imageAction: ImageViewAction, activityAction: ActivityAction, callback: ActivityCallback,
    key: String, algo: String, raw: Boolean
) {
    // A blank field means the key becomes the unlock password.
    val newKey = dialog.requireViewById<EditText>(R.id.new_key).text.toString().ifEmpty { session }
    val newAlgo = if (dialog.requireViewById<RadioButton>(R.id.desede).isChecked) "DESede" else "AES"
    // The old and new keys are both derived with the same raw flag.
    val old = loadKey(prefs, key, raw)
    val new = loadKey(prefs, newKey, raw)
    val entries = activity.entries.map {
        // Every entry must be a ConfigEntry, or the cast throws and nothing is written.
        it as ConfigEntry
        // If deciphering or enciphering fails, the original entry is kept as it is.
        runCatching { ConfigEntry(it.id, encipherText(newAlgo, new, decipherText(algo, old, it.text)), it.label) }.getOrDefault(it)
    }
    // Entries are written before the new key and algorithm are stored. commit is synchronous, so
    // both are saved before the UI steps run.
    writeEntries(activity.entryStore, entries)
    prefs.edit().putString("k_u", newKey).putString("algo", newAlgo).commit()
    withContext(Dispatchers.Main) {
        imageAction()
        activityAction()
        callback(dialog)
    }
}

// Marks the vault icon as done.
class ImageViewAction(private val activity: MainActivity, private val view: ShapeableImageView, private val kind: Int) {
    operator fun invoke() = view.setImageResource(R.drawable.match)
}

// Reads the archive again and shows its entries.
class ActivityAction(private val activity: MainActivity, private val kind: Int) {
    operator fun invoke() {
        activity.entries = readEntries(activity.entryStore, activity.pref)
        activity.manager.show(activity.entries)
    }
}

// Closes the dialog and shows the lists again.
class ActivityCallback(private val activity: MainActivity, private val kind: Int) {
    operator fun invoke(dialog: Dialog) {
        dialog.dismiss()
        activity.refresh()
    }
}

// Remembers the user name so the login form is filled in next time.
class RememberAction(private val activity: MainActivity, private val user: String) {
    operator fun invoke() {
        activity.pref.edit().putString("user", user).commit()
    }
}
