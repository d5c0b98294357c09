package unnamed;

import android.graphics.Typeface;

import java.util.Iterator;
import java.util.List;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Kind 6 falls to the default branch, which runs the task and then moves the serial executor
     * to the next task.
     */
    public DispatchRunnable(Runnable task, SerialExecutor serialExecutor) {
        this.kind = 6;
        this.payload = task;
        this.target = serialExecutor;
    }

    @Override
    public final void run() {
        Iterator it;
        int i = this.kind;
        Object obj = this.payload;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                SerialExecutor executor = (SerialExecutor) obj2;
                Runnable runnable = (Runnable) obj;
                try {
                    runnable.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            case 1:
                androidx.activity.ComponentActivity activity = (androidx.activity.ComponentActivity) obj2;
                androidx.activity.OnBackPressedDispatcher dispatcher = (androidx.activity.OnBackPressedDispatcher) obj;
                activity.getLifecycle().addObserver(new BackInvokerObserver(dispatcher, activity));
                return;
            case 2:
                Iterator it2 = ((List) obj2).iterator();
                while (it2.hasNext()) {
                    TrackerListener listener = (TrackerListener) it2.next();
                    ConstraintController controller = listener.controller;
                    Object obj3 = ((ConstraintTracker) obj).currentValue;
                    StateChannel channel = listener.channel;
                    // The listener gets a "not met" state with a reason when the tracker's current
                    // value is constrained, and "met" otherwise.
                    channel.send(controller.isConstrained(obj3) ? new ConstraintsNotMet(controller.reason()) : ConstraintsMet.INSTANCE);
                }
                return;
            case 3:
                WorkProcessor processor = (WorkProcessor) obj2;
                androidx.work.impl.model.WorkGenerationalId workId = (androidx.work.impl.model.WorkGenerationalId) obj;
                // The listeners are called while holding the processor lock, so a listener must
                // not block waiting for another thread that needs that lock.
                synchronized (processor.lock) {
                    it = processor.listeners.iterator();
                    while (it.hasNext()) {
                        ((androidx.work.impl.ExecutionListener) it.next()).onExecuted(workId, false);
                    }
                }
                return;
            case 4:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) obj2).onFontRetrieved((Typeface) obj);
                return;
            case 5:
                StopTask task = (StopTask) obj2;
                androidx.work.impl.StartStopToken token = (androidx.work.impl.StartStopToken) obj;
                ((WorkScheduler) task.owner).stopWork(token, 3);
                return;
            default:
                Runnable runnable2 = (Runnable) obj;
                SerialExecutor executor2 = (SerialExecutor) obj2;
                try {
                    runnable2.run();
                    return;
                } finally {
                    executor2.scheduleNext();
                }
        }
    }

    public DispatchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
