package com.nothingsecure

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Work off the main thread needs real time. This waits up to 500 × 10 ms (about 5 s) before
     * failing.
     */
    private fun settle(done: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail()
    }

    @Test
    fun idleTimeoutClosesTheAppUnlessTouchedOrPaused() {
        pass(28_000)
        // A touch at 28 s restarts the idle time, so 28 s later the app is still open.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        pass(28_000)
        assertFalse(a.isFinishing)
        // 30 s after the last touch, the app closes.
        pass(2_000)
        assertTrue(a.isFinishing)
        // A paused activity is not closed, even after 60 s.
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        pass(60_000)
        assertFalse(b.get().isFinishing)
    }

    @Test
    fun biometricGateOpensTheArchiveChooserOnlyOnSuccess() {
        val chooser = { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.info)?.text }
        a.requireViewById<TextView>(R.id.archive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Before any authentication, the archive button only shows a toast.
        assertEquals("Unauthenticated key", ShadowToast.getTextOfLatestToast())
        // After an authentication error, the chooser does not appear.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "no")
        shadowOf(Looper.getMainLooper()).idle()
        assertNotEquals(a.a_idioms.text(42), chooser())
        a.requireViewById<TextView>(R.id.archive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.a_idioms.text(42), chooser())
    }

    @Test
    fun backTwiceWithin500msLeaves() {
        a.onBackPressed()
        pass(500)
        // A press 500 ms after the first counts as a new first press.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        // A press 400 ms after the previous one leaves.
        pass(400)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun dialogStepChangesAnOpenDialogAfter300ms() {
        val open = Dialog(a).apply { show() }
        val closed = Dialog(a)
        val views = List(2) { TextView(a) }
        // (null) invokes the runner with a null scope. Only the open dialog's text changes,
        // exactly at 300 ms.
        a.lifecycleScope.launch { ActionRunner(4, open, DialogContent(views[0], "next"))(null) }
        a.lifecycleScope.launch { ActionRunner(4, closed, DialogContent(views[1], "next"))(null) }
        pass(299)
        assertEquals("", views[0].text.toString())
        pass(1)
        assertEquals(listOf("next", ""), views.map { it.text.toString() })
    }

    @Test
    fun listsLoadAtStartAndClearAsksFirst() {
        // The record is saved before the second activity starts, so it must appear in the lists
        // loaded at start.
        showMessage(a.pref, a.db, "r1", "#000000")
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { b.itemsR.size == 1 && !ShadowDialog.getLatestDialog().isShowing }
        b.requireViewById<TextView>(R.id.clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        assertEquals(1, b.db.rows("info_r") { 0 }.size)
        b.requireViewById<TextView>(R.id.clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // After clearing, the list holds the single row "Records cleared" (text 13).
        settle { b.itemsR.map { it.label } == listOf(b.a_idioms.text(13)) }
    }
}
