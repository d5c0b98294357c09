/*
 * Compare-and-set on a Sync's owner, state and tail fields, done by locking the Sync object
 * itself, plus plain writes for a waiter's next and thread links.
 */
package unnamed;

public final class ReferenceFieldUpdater extends FieldUpdaterBase {
    @Override
    public final boolean compareAndSetOwner(Sync sync, Owner expect, Owner update) {
        synchronized (sync) {
            // Comparison uses reference identity, so an equal but distinct expected object makes
            // the swap fail and return false without writing.
            if (sync.owner != expect) {
                return false;
            }
            sync.owner = update;
        }
        return true;
    }

    @Override
    public final boolean compareAndSetState(Sync sync, Object expect, Object update) {
        synchronized (sync) {
            if (sync.state != expect) {
                return false;
            }
            sync.state = update;
        }
        return true;
    }

    @Override
    public final boolean compareAndSetTail(Sync sync, Waiter expect, Waiter update) {
        synchronized (sync) {
            if (sync.tail != expect) {
                return false;
            }
            sync.tail = update;
        }
        return true;
    }

    @Override
    public final void setNext(Waiter waiter, Waiter next) {
        waiter.next = next;
    }

    @Override
    public final void setThread(Waiter waiter, Thread thread) {
        waiter.thread = thread;
    }
}
