/*
 * For tag properties, offset is the minimum SDK level for the subclass path, index the tag key,
 * source the expected tag class and limit the accessibility change type. For iterators over a
 * HashMapBuilder, index is the next slot, offset the last returned slot or -1, and limit the
 * expected modification count.
 */
package unnamed;

import android.os.Build;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

// Shared base for view tag properties, buffer tables and map iterators; each use reads the fields its own way.
public abstract class ViewTagAccessor {
    public int index;
    public int offset;
    public int limit;
    public Object source;

    public ViewTagAccessor() {
        if (LazyInstance.instance == null) {
            LazyInstance.instance = new LazyInstance();
        }
    }

    public int readShortAt(int i) {
        // Offsets at or past limit read as 0; with offset 8, i = 2 reads the short at byte 10.
        if (i < this.limit) {
            return ((ByteBuffer) this.source).getShort(this.offset + i);
        }
        return 0;
    }

    public void checkForComodification() {
        // limit holds the modCount this iterator last saw, so any other change to the builder
        // makes them differ.
        if (((HashMapBuilder) this.source).modCount != this.limit) {
            throw new ConcurrentModificationException();
        }
    }

    public void skipRemovedSlots() {
        while (true) {
            int i = this.index;
            HashMapBuilder builder = (HashMapBuilder) this.source;
            // Negative presence entries mark removed slots, which are skipped until a live slot or
            // the end is reached.
            if (i >= builder.length || builder.presenceArray[i] >= 0) {
                return;
            }
            this.index = i + 1;
        }
    }

    public void setTagAndDelegate(View v, Object value) {
        if (Build.VERSION.SDK_INT >= this.offset) {
            writeTag(v, value);
            return;
        }
        Object tag;
        if (Build.VERSION.SDK_INT >= this.offset) {
            tag = readTag(v);
        } else {
            tag = v.getTag(this.index);
            if (!((Class) this.source).isInstance(tag)) {
                tag = null;
            }
        }
        // The view gets an accessibility delegate, keeping any existing one, before the tag is
        // set, and accessibility is notified with the change type in limit.
        if (shouldSetTag(tag, value)) {
            AccessibilityDelegateCompat delegateCompat = ViewCompat.getAccessibilityDelegate(v);
            ViewCompat.setAccessibilityDelegate(v, delegateCompat == null ? new AccessibilityDelegateCompat() : delegateCompat);
            v.setTag(this.index, value);
            ViewCompatHelper.notifyAccessibilityChange(v, this.limit);
        }
    }

    public boolean hasNext() {
        return this.index < ((HashMapBuilder) this.source).length;
    }

    public void remove() {
        HashMapBuilder builder = (HashMapBuilder) this.source;
        checkForComodification();
        if (this.offset != -1) {
            builder.checkMutable();
            builder.removeAt(this.offset);
            // Resetting offset to -1 blocks a second remove until next() runs, and refreshing
            // limit keeps this removal from failing the modification check.
            this.offset = -1;
            this.limit = builder.modCount;
            return;
        }
        Errors.illegalState("Call next() before removing element from the iterator.");
    }

    public abstract Object readTag(View v);

    public abstract void writeTag(View v, Object value);

    public abstract boolean shouldSetTag(Object a, Object b);

    public ViewTagAccessor(int i) {}
}
