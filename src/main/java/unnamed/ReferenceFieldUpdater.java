package unnamed;

/**
 * Lock-based fallback for compare-and-set: each update holds the Sync's monitor, so it is atomic
 * only against other updates that lock the same Sync.
 */
public final class ReferenceFieldUpdater extends FieldUpdaterBase {
    @Override
    public final boolean compareAndSetOwner(Sync sync, Owner owner, Owner owner2) {
        // The check and the write share one lock so no other updater can change the owner in
        // between; on a mismatch nothing is written.
        synchronized (sync) {
            if (sync.owner != owner) {
                return false;
            }
            sync.owner = owner2;
        }
        return true;
    }

    @Override
    public final boolean compareAndSetState(Sync sync, Object obj, Object obj2) {
        synchronized (sync) {
            if (sync.state != obj) {
                return false;
            }
            sync.state = obj2;
        }
        return true;
    }

    @Override
    public final boolean compareAndSetTail(Sync sync, Waiter waiter, Waiter waiter2) {
        synchronized (sync) {
            if (sync.tail != waiter) {
                return false;
            }
            sync.tail = waiter2;
        }
        return true;
    }

    @Override
    public final void setNext(Waiter waiter, Waiter waiter2) {
        waiter.next = waiter2;
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
