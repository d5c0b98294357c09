package com.nothingsecure

import android.app.Dialog
import android.content.Intent
import android.os.Looper.getMainLooper
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import unnamed.*
import java.io.File
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FormsTest {
    /**
     * One archive file is shared by every start() within a test, so entries persist between them.
     */
    private val store = File(RuntimeEnvironment.getApplication().filesDir, "archive")

    private fun start(archive: String? = null): MainActivity {
        archive?.let { store.writeText(it) }
        // "pw" is the unlock password, which a blank key falls back to.
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("session", "pw")).setup().get()
    }

    private fun until(cond: () -> Boolean) {
        // Each round spends 20 ms of looper time plus a 5 ms real sleep, 300 rounds in all.
        repeat(300) { if (cond()) return else shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)).also { Thread.sleep(5) } }
        fail("timed out")
    }

    private fun tap(v: Button) = v.performClick().let { ShadowDialog.getLatestDialog() }
    private fun Dialog.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    /**
     * An archive line is "<id>\t<Base64 ciphertext>\n".
     */
    private fun line(id: Int, plain: String) = "$id\t" + Base64.getEncoder().encodeToString(
        crypt(true, "AES", java.security.MessageDigest.getInstance("SHA-256").digest(), plain.toByteArray())) + "\n"

    private fun login(remember: Boolean, pin: String): MainActivity {
        val a = start()
        val form = tap(a.requireViewById(R.id.login))
        mapOf(R.id.user to "ann", R.id.pin to pin, R.id.count to "3", R.id.code to "x9", R.id.note to "hi").forEach { form.type(it.key, it.value) }
        form.requireViewById<CheckBox>(R.id.remember).isChecked = remember
        val load = tap(form.requireViewById(R.id.submit))
        until { !load.isShowing }
        // An empty PIN saves nothing, and the form stays open.
        assertEquals(pin.isEmpty(), form.isShowing)
        return a
    }

    private fun changeKey(a: MainActivity, key: String, algo: Int) {
        val d = tap(a.requireViewById(R.id.key))
        d.type(R.id.new_key, key)
        d.requireViewById<RadioButton>(algo).performClick()
        tap(d.requireViewById(R.id.change_key))
        until { !d.isShowing }
    }

    @Test fun loginSavesEntry() {
        val a = login(true, "1234")
        val e = start().entries.single() as ConfigEntry
        val plain = String(crypt(false, "AES", loadKey(a.pref), Base64.getDecoder().decode(e.text)))
        // The salt varies, so only the text around it is checked.
        assertTrue(plain, e.label == "ann" && plain.startsWith("ann\u001bsalt ") && plain.endsWith("\nPIN 1234\ncount 3\ncode x9\nhi"))
        // Remembered, the user name fills a later login form.
        assertEquals("ann", tap(start().requireViewById(R.id.login)).requireViewById<EditText>(R.id.user).text.toString())
    }

    @Test fun keyReEnciphers() {
        val a = start(line(1, "t\u001bd"))
        changeKey(a, "new", R.id.desede)
        assertEquals("new" to "DESede", a.pref.getString("k_u", "") to a.pref.getString("algo", ""))
        // The entry is readable both in memory and after the archive is read again.
        assertEquals(listOf("t", "t"), (a.entries + start().entries).map { it.label })
    }

    @Test fun settingsToast() {
        val a = start()
        val d = tap(a.requireViewById(R.id.settings))
        until { d.requireViewById<TextView>(R.id.settings_title).text == "Settings" }
        d.type(R.id.time_out, "5000")
        d.requireViewById<CheckBox>(R.id.db_sus).isChecked = false
        tap(d.requireViewById(R.id.save_settings))
        until { ShadowToast.getTextOfLatestToast() == "Updating…" }
        assertEquals(listOf(5000, false, true), listOf(a.pref.getInt("time_out", 0), a.pref.getBoolean("db_sus", true), a.pref.getBoolean("delay", false)))
    }

    // Unchecked: no user kept; no number: no save; blank key: the unlock password; unreadable entry: kept.
    @Test fun rules() {
        // Unchecked, no user name is kept.
        assertNull(login(false, "1").pref.getString("user", null))
        // The empty-PIN login adds nothing, so only the first login's entry remains.
        assertEquals(1, login(true, "").entries.size)
        // "AAAA" cannot be deciphered; it must survive the key change unchanged.
        val a = start(line(1, "t\u001bd") + "2\tAAAA\n")
        changeKey(a, "", R.id.aes)
        // A blank key stores "pw". The unreadable entry shows as "#2", and its archive line is
        // written back as it was.
        assertEquals(listOf("pw", "t", "#2", "2\tAAAA"), listOf(a.pref.getString("k_u", "")) + a.entries.map { it.label } + store.readLines()[1])
    }
}
