/*
 * Runs one of several suspend bodies picked by caseIndex, casting data, arg and p1 to the types
 * that body needs and always returning Unit. Case 0 adds a listener to a constraint tracker, sends
 * one verdict into a producer scope and holds the scope open until it closes. Cases 1 and 2 pass a
 * channel source or a flow on to the given scope or collector. Case 3 waits for an authentication
 * callback, and cases 4 to 6 act after a fixed delay.
 */
package unnamed

import android.app.Dialog
import android.app.job.JobParameters
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.work.Logger
import com.nothingsecure.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// caseIndex selects which of the merged coroutine bodies runs.
internal class ActionRunner(private val caseIndex: Int,
                            private  val data: Any?,
                            private val arg: Any?
) {


    suspend operator fun invoke(p1: Any?): Any {



        // The casts are unchecked, so a caseIndex paired with arguments of the wrong types fails
        // with a ClassCastException at its first cast.
        when (caseIndex) {
            0 -> {

                val scope = p1 as ProducerScope<Any?>
                arg as ConstraintController
                val listener = TrackerListener(arg, scope)
                val tracker = arg.tracker
                // The listener set and currentValue are read and changed under tracker.lock, so
                // the first-listener check and the initial read happen together.
                synchronized(tracker.lock) {
                    // When add returns false, no verdict is sent, but the body still waits in
                    // awaitClose below.
                    if (tracker.listeners.add(listener)) {
                        // Only the first listener reads the state and starts tracking; later
                        // listeners reuse the cached currentValue.
                        if (tracker.listeners.size == 1) {
                            tracker.currentValue = tracker.readState()
                            Logger.get().debug(TrackerLog.TAG, tracker.javaClass.simpleName + ": initial state = " + tracker.currentValue)
                            tracker.startTracking()
                        }
                        // For example, if isConstrained returns true for the cached value,
                        // ConstraintsNotMet carrying arg.reason is sent, and otherwise
                        // ConstraintsMet is sent.
                        val verdict = if (arg.isConstrained(tracker.currentValue)) {
                            ConstraintsNotMet(arg.reason)
                        } else ConstraintsMet
                        scope.trySend(verdict)
                    }
                }
                // awaitClose suspends until the scope is closed or cancelled, and only then runs
                // the listener removal.
                scope.awaitClose { ListenerRemoval(arg, listener)() }

            }

            1 -> {
                arg as ChannelSource
                arg.collectTo(p1 as ProducerScope<Any?>)
            }
            2->{
                arg as FlowOperator
                arg.flow.collect(p1 as FlowCollector<Any?>)
            }

            3->{
                data as FragmentActivity
                Toast.makeText(data, "Unauthenticated key",Toast.LENGTH_SHORT).show()
                arg as  PendingAction
                // The coroutine resumes only when one of the two callbacks passed to authenticate
                // resumes c.
                suspendCancellableCoroutine<Unit> { c ->
                    data.authenticate(ActionResumer(arg, c), FailureResumer(c))
                }
            }

            else -> {
                // Any caseIndex other than 4, 5 or 6, such as 7 or -1, reaches the final emit
                // branch.
                if (caseIndex == 4) {
                    delay(300L)
                    withContext(Dispatchers.Main) {
                        DialogStep(data as Dialog, arg as DialogContent)()
                    }
                } else if (caseIndex == 5) {
                    delay(500L)
                    (arg as MainActivity).counter = 0
                    (p1 as CoroutineScope).cancel()
                } else if (caseIndex != 6) {
                    (arg as FlowCollector<Any?>).emit(p1)
                } else {
                    delay(1000L)
                    Logger.get().debug(
                        NetworkConstraintLog.TAG,
                        "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms"
                    )
                    arg as ProducerScope<Any?>
                    arg.trySend(ConstraintsNotMet(JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY))
                }
            }
        }


        return  Unit
    }
}
