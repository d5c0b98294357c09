/*
 * Observer wrapper whose shouldBeActive always returns true, so the wrapped observer counts as
 * active regardless of lifecycle.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public final class LifecycleAwareState extends ObserverWrapper {
    @Override
    public final boolean shouldBeActive() {
        return true;
    }

    public LifecycleAwareState(LiveData owner, Observer observer) {
        super(owner, observer);
    }
}
