/*
 * Runnable whose action is chosen by a kind code, with target and payload cast per kind. Kind 0
 * and any code above 5 run a task for a SerialExecutor and then let the executor schedule the next
 * task. Kind 1 adds a back-invoker observer to an activity's lifecycle, and kind 2 pushes a
 * tracker's current value to constraint listeners. Kind 3 tells a WorkProcessor's execution
 * listeners that a work id ended, kind 4 delivers a retrieved font, and kind 5 stops work for a
 * token on timeout.
 */
package unnamed;

import android.app.job.JobParameters;
import android.graphics.Typeface;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedDispatcher;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.model.WorkGenerationalId;

import java.util.Iterator;
import java.util.List;

public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * This constructor always uses kind 6, which falls to the default branch and so behaves like
     * kind 0.
     */
    public DispatchRunnable(Runnable task, SerialExecutor serialExecutor) {
        this.kind = 6;
        this.payload = task;
        this.target = serialExecutor;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SerialExecutor executor = (SerialExecutor) target;
                Runnable runnable = (Runnable) payload;
                try {
                    runnable.run();
                    return;
                } finally {
                    // scheduleNext runs in finally, so the executor keeps draining its queue even
                    // when the task throws.
                    executor.scheduleNext();
                }
            case 1:
                ComponentActivity activity = (ComponentActivity) target;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) payload;
                activity.getLifecycle().addObserver(new BackInvokerObserver(dispatcher, activity));
                return;
            case 2:
                Iterator listeners = ((List) target).iterator();
                while (listeners.hasNext()) {
                    TrackerListener listener = (TrackerListener) listeners.next();
                    ConstraintController controller = listener.controller;
                    // Each listener gets ConstraintsNotMet with its controller's reason when the
                    // value is constrained, and ConstraintsMet otherwise.
                    Object value = ((ConstraintTracker) payload).currentValue;
                    StateChannel channel = listener.channel;
                    channel.send(controller.isConstrained(value) ? new ConstraintsNotMet(controller.reason()) : ConstraintsMet.INSTANCE);
                }
                return;
            case 3:
                WorkProcessor processor = (WorkProcessor) target;
                WorkGenerationalId workId = (WorkGenerationalId) payload;
                // Listeners are iterated under the processor's lock, and each is told the work
                // executed with the flag false.
                synchronized (processor.lock) {
                    Iterator it = processor.listeners.iterator();
                    while (it.hasNext()) {
                        ((ExecutionListener) it.next()).onExecuted(workId, false);
                    }
                }
                return;
            case 4:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) payload);
                return;
            case 5:
                StopTask task = (StopTask) target;
                StartStopToken token = (StartStopToken) payload;
                // The token's work is stopped with the platform timeout stop reason.
                task.owner.stopWork(token, JobParameters.STOP_REASON_TIMEOUT);
                return;
            default:
                Runnable runnable2 = (Runnable) payload;
                SerialExecutor executor2 = (SerialExecutor) target;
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
