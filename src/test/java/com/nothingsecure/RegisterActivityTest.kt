package com.nothingsecure

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val pref get() = RuntimeEnvironment.getApplication().getSharedPreferences("pref", MainActivity.MODE)
    @OptIn(ExperimentalStdlibApi::class)
    private fun hex(s: String) = MessageDigest.getInstance("SHA256").digest(s.toByteArray()).toHexString()

    private fun start(hash: String? = hex("pw"), prefs: SharedPreferences.Editor.() -> Unit = {}): RegisterActivity {
        // `apply(prefs)` is Kotlin's scope function: it runs the caller's extra puts on the editor
        // before the commit. `commit()` writes synchronously, so the values are stored before the
        // activity reads them in `setup()`.
        pref.edit().putString("hash", hash).putBoolean("delay", false).apply(prefs).commit()
        return Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
    }

    // Taps unlock and waits (bounded) until the dialog shows a result.
    private fun unlock(a: RegisterActivity, password: String): Dialog {
        a.requireViewById<EditText>(R.id.password).setText(password)
        a.requireViewById<View>(R.id.unlock).performClick()
        val d = ShadowDialog.getLatestDialog()
        val icon = d.requireViewById<ImageView>(R.id.result_icon)
        // The result comes from background work, so this waits at most 500 rounds of about 5 ms
        // (roughly 2.5 s). Once the icon is set, the remaining rounds do nothing.
        repeat(500) { if (icon.drawable == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        return d
    }

    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Dialog.icon() = shadowOf(requireViewById<ImageView>(R.id.result_icon).drawable).createdFromResId

    @Test fun launcherShowsPasswordField() {
        assertTrue(start().requireViewById<EditText>(R.id.password).isShown)
    }

    @Test fun rightPasswordOpensMain() {
        val a = start()
        val d = unlock(a, "pw")
        assertEquals(R.drawable.match, d.icon())
        assertEquals("Password accepted", d.text(R.id.message))
        assertEquals("pw", shadowOf(a).nextStartedActivity.getStringExtra("session"))
        assertTrue(a.isFinishing && !d.isShowing)
    }

    /**
     * Starting from 2 attempts left, the first wrong password leaves 1 and the second starts a 60
     * s block. When the block ends, "opor" goes back to 9 and "multi" becomes 2.
     */
    @Test fun wrongPasswordsRunOutAndBlockEnds() {
        val a = start { putInt("opor", 2) }
        val d = unlock(a, "no")
        assertEquals(R.drawable.no_match, d.icon())
        assertEquals("Wrong password", d.text(R.id.message))
        assertEquals(1, pref.getInt("opor", 0))
        val b = unlock(a, "no")
        assertTrue(pref.getBoolean("block", false))
        assertEquals("60", b.text(R.id.timer))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(pref.getBoolean("block", true) || b.isShowing)
        assertEquals(9, pref.getInt("opor", 0))
        assertEquals(2, pref.getInt("multi", 0))
        assertEquals("You may try again", a.requireViewById<TextView>(R.id.status).text.toString())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    /**
     * With no stored hash, an empty password is refused and nothing is saved. The first non-empty
     * password is stored as its SHA-256 hex.
     */
    @Test fun firstPasswordRegistersEmptyNeverMatches() {
        val a = start(null)
        assertEquals(R.drawable.no_match, unlock(a, "").icon())
        assertNull(pref.getString("hash", null))
        assertEquals(R.drawable.match, unlock(a, "new").icon())
        assertEquals(hex("new"), pref.getString("hash", null))
    }

    @Test fun blockedStartResumesCountdown() {
        start { putBoolean("block", true).putInt("multi", 2) }
        val d = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Too many attempts: wait", d.text(R.id.message))
        // With "multi" at 2 the countdown starts at 120, so it shows 119 after one second.
        assertEquals("119", d.text(R.id.timer))
        assertTrue(d.isShowing && !shadowOf(d).isCancelable)
    }
}
