package unnamed

import android.app.job.JobParameters
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.Executor

object ConstraintsMet
data class ConstraintsNotMet(val reason: Int)

// Holds one system state for its listeners: the first listener starts tracking, the last stops it.
abstract class ConstraintTracker(private val mainExecutor: Executor) {
    val lock = Any()
    /**
     * Keeps listeners in the order they were added, with no duplicates.
     */
    val listeners = LinkedHashSet<TrackerListener>()
    @JvmField var currentValue: Any? = null
    abstract fun readState(): Any?
    abstract fun startTracking()
    abstract fun stopTracking()

    // A changed value reaches a copy of the listeners on the main executor (DispatchRunnable 2).
    fun setState(value: Any?) {
        synchronized(lock) {
            // An equal value sends nothing, so listeners see only changes.
            if (currentValue == value) return
            currentValue = value
            // The copy is made under the lock, so a listener added or removed later does not
            // change a dispatch already queued.
            mainExecutor.execute(DispatchRunnable(2, listeners.toList(), this))
        }
    }
}

// Turns a tracker value into a verdict: not met with reason while isConstrained.
abstract class ConstraintController(val tracker: ConstraintTracker, @get:JvmName("reason") val reason: Int) {
    abstract fun isConstrained(value: Any?): Boolean
}

fun interface StateChannel { fun send(state: Any) }

class TrackerListener(@JvmField val controller: ConstraintController, scope: SendChannel<Any?>) {
    /**
     * trySend never suspends; a full or closed channel drops the value without throwing.
     */
    @JvmField val channel = StateChannel { scope.trySend(it) }
}

class ListenerRemoval(private val controller: ConstraintController, private val listener: TrackerListener) : () -> Unit {
    override fun invoke() {
        val tracker = controller.tracker
        synchronized(tracker.lock) {
            // Tracking stops only when this removal empties the set; removing a listener that is
            // not there does nothing.
            if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) tracker.stopTracking()
        }
    }
}

// Whether a network is connected, updated by the default-network callback.
class NetworkStateTracker(context: Context, mainExecutor: Executor = ContextCompat.getMainExecutor(context)) :
    ConstraintTracker(mainExecutor) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Both callbacks read the whole state again instead of looking at the network they are
        // given.
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = setState(readState())
        override fun onLost(network: Network) = setState(readState())
    }

    @Suppress("DEPRECATION")
    override fun readState() = manager.activeNetworkInfo?.isConnected == true
    override fun startTracking() = manager.registerDefaultNetworkCallback(callback)
    override fun stopTracking() = manager.unregisterNetworkCallback(callback)
}

// Met while a network is connected.
class NetworkController(tracker: NetworkStateTracker) : ConstraintController(tracker, JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY) {
    /**
     * Anything but true, null before the first read included, counts as constrained.
     */
    override fun isConstrained(value: Any?) = value != true
}
