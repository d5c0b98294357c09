package unnamed;

/**
 * Always reports itself as active, whatever the owner's state is.
 */
public final class LifecycleAwareState extends ObserverWrapper {
    @Override
    public final boolean shouldBeActive() {
        return true;
    }

    public LifecycleAwareState(androidx.lifecycle.LiveData owner, androidx.lifecycle.Observer observer) {
        super(owner, observer);
    }
}
