package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** The compare-and-set steps of a lock-free wait queue: an owner, a state and a tail of waiters. */
abstract class FieldUpdaterBase {
    /**
     * Each compare-and-set returns true only when the field held expect and now holds update.
     */
    abstract fun compareAndSetOwner(sync: Sync, expect: Owner?, update: Owner?): Boolean
    abstract fun compareAndSetState(sync: Sync, expect: Any?, update: Any?): Boolean
    abstract fun compareAndSetTail(sync: Sync, expect: Waiter?, update: Waiter?): Boolean
    abstract fun setNext(waiter: Waiter, next: Waiter?)
    abstract fun setThread(waiter: Waiter, thread: Thread?)
}

class Sync {
    @JvmField var owner: Owner? = null
    @JvmField var state: Any? = null
    @JvmField var tail: Waiter? = null
}

class Owner

class Waiter {
    @JvmField var next: Waiter? = null
    @JvmField var thread: Thread? = null
}

/** An observer of [liveData] that hands values to [observer] only while [shouldBeActive]. */
abstract class ObserverWrapper(private val liveData: LiveData<Any?>, private val observer: Observer<Any?>) : Observer<Any?> {
    abstract fun shouldBeActive(): Boolean

    /**
     * observeForever ignores lifecycles, so the observer stays until remove is called.
     */
    fun observe() = liveData.observeForever(this)

    fun remove() = liveData.removeObserver(this)

    override fun onChanged(value: Any?) {
        // A value that arrives while inactive is dropped, not held for later.
        if (shouldBeActive()) observer.onChanged(value)
    }
}

/** Told of a slider thumb's change; bound to the host it reports to. */
abstract class ChangeCallback(@JvmField val host: SliderHost) {
    abstract fun onChange(index: Int, value: Float)
}

/** A slider's thumb values. */
class SliderHost(thumbs: Int) {
    /**
     * There is one slot per thumb, and each starts at 0f.
     */
    @JvmField val values = FloatArray(thumbs)

    companion object {
        @JvmStatic fun dispatchChange(host: SliderHost, index: Int, value: Float) {
            // index must be below the thumb count, or the array throws.
            host.values[index] = value
        }
    }
}
