package com.nothingsecure

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// The start: runs the app under Robolectric and takes commands from standard input (see README).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private lateinit var activity: Activity

    @Test
    fun run() {
        // Each round settles for 0.3 s, follows any newly started activity and prints the screen,
        // then reads one command. End of input ends the run.
        activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val input = System.`in`.bufferedReader()
        while (true) {
            settle(3)
            follow()
            print()
            // `limit = 3` keeps spaces in the text of "type": words[1] is the view key and
            // words[2] the whole remaining text.
            val words = (input.readLine() ?: return).trim().split(" ", limit = 3)
            val rest = words.drop(1).joinToString(" ")
            when (words[0]) {
                "quit" -> return
                "tap" -> activity.onUserInteraction().let { roots() }.firstNotNullOfOrNull { find(it, rest) }?.performClick() ?: println("no view $rest")
                "type" -> activity.onUserInteraction().let { roots() }.firstNotNullOfOrNull { find(it, words[1]) as? EditText }?.setText(words.getOrElse(2) { "" })
                "back" -> ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.onBackPressed() ?: activity.onBackPressed()
                "auth" -> if (rest == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                    else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "fail")
                "wait" -> settle(rest.toDouble().times(10).toInt())
                "shot" -> shot(File(rest))
            }
        }
    }

    // Lets real time pass for background work and advances the main looper with it.
    private fun settle(tenths: Int) = repeat(tenths) {
        // The sleep gives real background threads time to run. `idleFor` then moves the looper
        // clock forward by the same 100 ms. For example, "wait 1.5" gives 15 such rounds.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun follow() {
        val next = shadowOf(activity).nextStartedActivity ?: return
        // The activity is built from the intent itself, so its extras (such as "session") reach
        // it. The previous activity is not destroyed here.
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
    }

    /**
     * Shown dialogs are listed newest first, so "tap" and "shot" act on the topmost window. The
     * activity's window always comes last.
     */
    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.reversed() +
        activity.window.decorView

    /**
     * Views without an id (id not above 0), or whose id has no resource entry, get no name.
     * `runCatching` absorbs the lookup failure.
     */
    private fun name(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    private fun find(v: View, key: String): View? {
        if (v.visibility != View.VISIBLE) return null
        // A key matches either a view's resource name or its exact current text.
        if (name(v) == key || (v as? TextView)?.text?.toString() == key) return v
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), key) } }
    }

    private fun dump(v: View, out: StringBuilder) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text
        if (name(v) != null || !text.isNullOrEmpty()) out.append("  ${name(v) ?: "-"}: ${text ?: ""}\n")
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { dump(g.getChildAt(it), out) } }
    }

    private fun print() {
        val out = StringBuilder("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finished)" else ""}\n")
        // This order is reversed from `roots()`, so the activity prints first and dialogs follow
        // from oldest to newest.
        roots().reversed().forEachIndexed { i, root -> if (i > 0) out.append("-- dialog\n"); dump(root, out) }
        ShadowToast.getTextOfLatestToast()?.let { out.append("toast: $it\n") }
        // Resetting stops the same toast from printing again on every round.
        ShadowToast.reset()
        println(out)
    }

    private fun shot(file: File) {
        val root = roots().first()
        // `createBitmap` rejects a zero width or height, so a view that has not been laid out
        // still gets a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $file")
    }
}
