/*
 * Runs one of three jobs chosen by case index. Case 0 starts a DataLoader with the default empty
 * receiver, and any index other than 0 or 1 writes displayValue into a TextView. Case 1 runs an
 * idle-timeout loop on a MainActivity: it adds 1000 ms to the activity's idleTime once per second,
 * runs numbered TimeoutUiTask steps on the main dispatcher, and ends when TimerStatus.state
 * becomes stop. The target's type must match the chosen case or the cast throws.
 */
package unnamed

import android.widget.TextView
import com.nothingsecure.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TimeoutWatcher(
    private val caseIndex: Int,
    private val target: Any,
    private val displayValue: Int = 0
) {
    suspend operator fun invoke() {
        when (caseIndex) {
            0 -> {
                val loader = target as DataLoader
                loader.load(EmptyReceiver.DEFAULT)
            }
            1 -> {
                val activity = target as MainActivity
                withContext(
                    Dispatchers.Main,
                    TimeoutUiTask(activity, 1)
                )
                // Adds one second of idle time per tick until the timer is stopped;
                // closes the app when the configured timeout is reached.
                if (TimerStatus.state != TimerState.stop) {
                    activity.idleTime += 1000
                    withContext(
                        Dispatchers.Main,
                        TimeoutUiTask(activity, 2)
                    )
                    while (true) {
                        val elapsed = activity.idleTime
                        val preferences = activity.pref
                        // The check is equality, so the app closes only when idleTime hits the
                        // time_out value exactly. With the default 30000 and idleTime starting at
                        // 0, that happens after 30 increments.
                        if (elapsed == preferences.getInt("time_out", 30000)) {
                            withContext(
                                Dispatchers.Main,
                                TimeoutUiTask(activity, 3)
                            )
                            activity.finishAffinity()
                        }
                        // The stop flag is checked after each one-second delay and before idleTime
                        // grows again, so a stop does not add a final second.
                        delay(1000L)
                        if (TimerStatus.state == TimerState.stop) {
                            break
                        }
                        activity.idleTime += 1000
                        withContext(
                            Dispatchers.Main,
                            TimeoutUiTask(activity, 2)
                        )
                    }
                }
                // Step 4 runs both after the loop breaks and when the timer was already stopped on
                // entry.
                withContext(
                    Dispatchers.Main,
                    TimeoutUiTask(activity, 4)
                )
            }
            else -> {
                (target as TextView).text =
                    displayValue.toString()
            }
        }
    }
}
