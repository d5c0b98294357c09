package com.nothingsecure

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.*
import java.security.MessageDigest

@OptIn(ExperimentalStdlibApi::class)
class RegisterActivity : AppCompatActivity() {
    lateinit var pref: SharedPreferences
    lateinit var r_a_idioms: IdiomStore
    /**
     * Holds the bytes of the hex text, not the raw digest.
     */
    lateinit var storedHash: ByteArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        pref = getSharedPreferences("pref", MainActivity.MODE)
        r_a_idioms = IdiomStore(pref, 2)
        // Reads as empty when no hash is stored, which lets the first unlock register a password.
        storedHash = pref.getString("hash", "")!!.toByteArray()
        // A block outlives the activity: its countdown starts again.
        if (pref.getBoolean("block", false)) {
            countdown(dialog().apply { requireViewById<TextView>(R.id.message).text = r_a_idioms.text(22) })
        }
        requireViewById<Button>(R.id.unlock).setOnClickListener {
            val typed = requireViewById<EditText>(R.id.password).text.toString()
            // With no hash stored the first (non-empty) password is registered.
            if (storedHash.isEmpty() && typed.isNotEmpty()) {
                val hex = MessageDigest.getInstance("SHA256").digest(typed.toByteArray()).toHexString()
                // commit writes at once, so the hash is stored before the check below runs.
                pref.edit().putString("hash", hex).commit()
                storedHash = hex.toByteArray()
            }
            val dialog = dialog()
            lifecycleScope.launch(Dispatchers.IO) {
                // The check runs even just after registering, comparing the typed bytes off the
                // main thread.
                runRegisterActivityCase(this@RegisterActivity, dialog.requireViewById(R.id.message), typed.toByteArray(), dialog)
            }
        }
    }

    private fun dialog() = Dialog(this).also { showDialogView(R.layout.lock_result, it) }

    fun countdown(dialog: Dialog) {
        // The block dialog cannot be closed with back while the countdown runs.
        dialog.setCancelable(false)
        lifecycleScope.launch {
            CountdownRunner(this@RegisterActivity, dialog.requireViewById(R.id.timer), dialog, requireViewById(R.id.status))()
        }
    }
}
