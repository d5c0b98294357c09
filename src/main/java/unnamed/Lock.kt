package unnamed

import android.app.Dialog
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import com.nothingsecure.R
import com.nothingsecure.RegisterActivity
import kotlinx.coroutines.CoroutineScope

// Shows the unlock result; a match opens the vault, a miss spends an attempt ("opor") and the last
// one starts the block.
class MatchResultBlock(private val dialog: Dialog, private val activity: RegisterActivity, private val message: ValueHolder<String>,
                       private val icon: IntHolder, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dialog.requireViewById<ShapeableImageView>(R.id.result_icon).setImageResource(icon.value)
        dialog.requireViewById<TextView>(R.id.message).text = message.value
        // A match is recognised by the icon resource alone.
        if (icon.value == R.drawable.match) {
            // The typed password goes on to the vault as its "session" extra, and is read before
            // this screen finishes.
            val session = activity.requireViewById<EditText>(R.id.password).text.toString()
            dialog.dismiss()
            activity.startActivity(Intent(activity, MainActivity::class.java).putExtra("session", session))
            activity.finish()
            return
        }
        // With "opor" unset, it counts from 9, so the first miss stores 8. Misses after zero keep
        // counting down.
        val left = activity.pref.getInt("opor", 9) - 1
        // commit is synchronous, so a restart already sees the count and the block flag.
        activity.pref.edit().putInt("opor", left).putBoolean("block", left <= 0).commit()
        // Only reaching zero or below starts the countdown.
        if (left <= 0) activity.countdown(dialog)
    }
}

fun finishRegistration(dialog: Dialog, statusView: TextView, activity: RegisterActivity) {
    dialog.dismiss()
    // Text 23 of the lock screen is "You may try again".
    statusView.text = activity.r_a_idioms.text(23)
}
