package unnamed

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

object ViewCompatHelper {
    /** Tells accessibility services that [v]'s content changed, when they are on. */
    @JvmStatic fun notifyAccessibilityChange(v: View, changeType: Int) {
        val manager = v.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // When accessibility is off, no event is built.
        if (!manager.isEnabled) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        // changeType is a mask of AccessibilityEvent.CONTENT_CHANGE_TYPE_* flags.
        event.contentChangeTypes = changeType
        // Unchecked sends the event without the view's own accessibility-enabled check, which was
        // already made above.
        v.sendAccessibilityEventUnchecked(event)
    }
}

/** The buffer tables' shared instance, created by the first table. */
class LazyInstance {
    companion object {
        @JvmField var instance: LazyInstance? = null
    }
}

/** Insertion-ordered keys; presence 0 is a live slot, -1 a removed one that keeps its place. */
class HashMapBuilder(vararg keys: Any?) {
    /**
     * A copy of the keys. Every slot starts live (presence 0).
     */
    @JvmField val keysArray = Array(keys.size) { keys[it] }
    @JvmField val presenceArray = IntArray(keys.size)
    @JvmField val length = keys.size
    /**
     * Bumped on each removal, so iterators can detect a change made under them.
     */
    @JvmField var modCount = 0
    @JvmField var isReadOnly = false

    fun checkMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    fun removeAt(index: Int) {
        // The slot keeps its place and length stays the same; only its key and presence change.
        keysArray[index] = null
        presenceArray[index] = -1
        modCount++
    }
}

object Errors {
    /**
     * The return type Nothing lets callers use it where a value is expected.
     */
    @JvmStatic fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
