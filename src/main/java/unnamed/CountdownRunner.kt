/*
 * Counts down a block period of "multi" minutes one second at a time, updating the timer on the
 * main thread. When it finishes, it clears the block flag, raises "multi" and finishes
 * registration.
 */
package unnamed

import android.app.Dialog
import android.widget.TextView
import com.nothingsecure.RegisterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CountdownRunner(
    private val activity: RegisterActivity,
    private val timerView: TextView,
    private val dialog: Dialog,
    private val statusView: TextView
) {
    suspend operator fun invoke() {
        // Counts down the block time ("multi" minutes), one second per step.
        for (sec in activity.pref.getInt("multi", 1) * 60 downTo 0) {
            // Each tick updates the view on Main.
            withContext(Dispatchers.Main) {
                TimeoutWatcher(2, timerView, sec)()
            }
            delay(1000L)
        }


        activity.pref.edit().putBoolean("block", false).commit()
        activity.pref.edit().putInt("opor", 9).commit()
        // With "multi" at 2, the loop runs 121 ticks from 120 to 0, and the next count is set to 3
        // minutes.
        activity.pref.edit().putInt("multi", activity.pref.getInt("multi", 1) + 1).commit()


        withContext(Dispatchers.Main) {
            finishRegistration(dialog, statusView, activity)
        }
    }
}
