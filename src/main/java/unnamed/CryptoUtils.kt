package unnamed

import android.app.Dialog
import android.content.ContentValues
import android.content.SharedPreferences
import android.database.sqlite.SQLiteOpenHelper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import com.nothingsecure.RegisterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// The key is the SHA-256 of a key text (by default the vault key "k_u"), or the text's own bytes when raw.
fun loadKey(pref: SharedPreferences, text: String? = null, raw: Boolean = false): ByteArray {
    val t = text ?: pref.getString("k_u", "").toString()
    // The SHA-256 digest is always 32 bytes; a raw key keeps its own length until crypt cuts or
    // pads it.
    return if (raw) t.toByteArray() else MessageDigest.getInstance("SHA-256").digest(t.toByteArray())
}

// Enciphers (or deciphers) with algo in CBC mode; the random IV goes before the cipher text.
fun crypt(encrypt: Boolean, algo: String, key: ByteArray, data: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("$algo/CBC/PKCS5Padding")
    // The key is cut or zero-padded to 32 bytes for AES and 24 for any other algo; for example, a
    // 10-byte raw key gets 22 zero bytes added.
    val spec = SecretKeySpec(key.copyOf(if (algo == "AES") 32 else 24), algo)
    if (!encrypt) {
        // The first block is the IV, 16 bytes for AES and 8 for DESede; shorter data throws.
        cipher.init(Cipher.DECRYPT_MODE, spec, IvParameterSpec(data, 0, cipher.blockSize))
        return cipher.doFinal(data, cipher.blockSize, data.size - cipher.blockSize)
    }
    val iv = ByteArray(cipher.blockSize).also { SecureRandom().nextBytes(it) }
    cipher.init(Cipher.ENCRYPT_MODE, spec, IvParameterSpec(iv))
    // For example, 20 plain bytes under AES give 16 IV bytes plus 32 cipher bytes, 48 in all.
    return iv + cipher.doFinal(data)
}

fun showMessage(pref: SharedPreferences, db: SQLiteOpenHelper, text: String, colour: String) {
    db.writableDatabase.insert("info_r", null, ContentValues().apply {
        put("text", text)
        put("colour", colour)
    })
}

// Enciphers a file into "<path>.enc" (kept as a stored file), or deciphers a ".enc" file back.
suspend fun processFile(
    activity: MainActivity, key: ByteArray, pref: SharedPreferences, path: String, db: SQLiteOpenHelper,
    progress: ProgressUpdater, finish: FinishHandler, message: String, algo: String
) {
    // The direction comes from the name: "a.txt" becomes "a.txt.enc", and "a.txt.enc" becomes
    // "a.txt".
    val encrypt = !path.endsWith(".enc")
    val out = if (encrypt) "$path.enc" else path.removeSuffix(".enc")
    try {
        val data = File(path).readBytes()
        withContext(Dispatchers.Main) { progress(50) }
        File(out).writeBytes(crypt(encrypt, algo, key, data))
        // Only enciphered outputs are listed as stored files.
        if (encrypt) db.writableDatabase.insert("info_s", null, ContentValues().apply { put("path", out) })
        showMessage(pref, db, message, "#1b1b1d")
        withContext(Dispatchers.Main) { progress(100) }
    } catch (e: Exception) {
        // Any failure, such as a failed read, a wrong key or padding, or a failed write, becomes a
        // red record instead of an exception.
        showMessage(pref, db, e.toString(), "#b00020")
    }
    // finish runs on the main thread whether the run failed or not.
    withContext(Dispatchers.Main) { finish() }
}

// The archive: one line an entry, "id<TAB>Base64 of the enciphered title ESC description".
fun readEntries(store: File, pref: SharedPreferences): MutableList<ConfigHolder> =
    (if (store.exists()) store.readLines() else emptyList()).mapNotNull { line ->
        // A damaged line (no id, or no tab) is left out.
        val (id, text) = line.split('\t').takeIf { it.size == 2 && it[0].toIntOrNull() != null } ?: return@mapNotNull null
        // Wrong key, bad Base64 or bad padding gives null here rather than throwing.
        val plain = runCatching { String(decipherText(pref.getString("algo", "AES").toString(), loadKey(pref), text)) }.getOrNull()
        // The stored text stays enciphered; only the title is deciphered, "#3" for an entry with
        // id 3 that cannot be read.
        ConfigEntry(id.toInt(), text, plain?.substringBefore(27.toChar()) ?: "#$id")
    }.toMutableList()

fun writeEntries(store: File, entries: List<ConfigHolder>) =
    store.writeText(entries.joinToString("") { "${(it as ConfigEntry).id}\t${it.text}\n" })

// An entry's text: Base64 of the enciphered bytes.
fun encipherText(algo: String, key: ByteArray, plain: ByteArray): String = Base64.getEncoder().encodeToString(crypt(true, algo, key, plain))

fun decipherText(algo: String, key: ByteArray, text: String) = crypt(false, algo, key, Base64.getDecoder().decode(text))

/**
 * For example, ids 2 and 5 give 6.
 */
fun nextId(entries: List<ConfigHolder>) = (entries.maxOfOrNull { (it as ConfigEntry).id } ?: 0) + 1

suspend fun applyCipher(
    activity: MainActivity, key: ByteArray, prefs: SharedPreferences, entryText: String, store: File,
    saveCallback: SaveCallback, validator: Validator, message: String, algo: String
) {
    // Any deciphering failure becomes null and leads to the toast.
    val plain = runCatching { String(decipherText(algo, key, entryText)) }.getOrNull()
    withContext(Dispatchers.Main) {
        if (plain != null && validator(plain)) saveCallback(plain)
        else Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

suspend fun handleEntry(
    activity: MainActivity, prefs: SharedPreferences, store: File, statusView: TextView,
    firstInput: EditText, secondInput: EditText, setup: SetupAction, dialogAction: DialogAction,
    dismissAction: DismissAction, raw: Boolean, id: Int?
) {
    // ESC (27) joins title and description; SaveCallback and readEntries split on it.
    val plain = firstInput.text.toString() + 27.toChar() + secondInput.text.toString()
    val text = encipherText(prefs.getString("algo", "AES").toString(), loadKey(prefs, null, raw), plain.toByteArray())
    // A missing id becomes 0.
    val entry = ConfigEntry(id ?: 0, text, firstInput.text.toString())
    withContext(Dispatchers.Main) {
        // The list is updated before it is written, so the file holds the saved entry before the
        // dialogs close.
        setup(entry)
        writeEntries(store, activity.entries)
        dialogAction()
        dismissAction()
    }
}
