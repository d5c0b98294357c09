package unnamed

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.DirectExecutor
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import kotlinx.coroutines.CancellableContinuation
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ForegroundUpdater(@JvmField val taskExecutor: TaskExecutor)

// Resolves the future with task's result run on executor; kind 1 is the notification update, 2 the
// ForegroundInfo read. A future cancelled before its turn skips the task.
class ExecutorResolver<T>(private val kind: Int, private val executor: Executor, private val task: Callable<T>) :
    CallbackToFutureAdapter.Resolver<T> {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<T>): Any {
        // The flag is set on the direct executor, so a cancel is seen at once, even before the
        // task's turn comes.
        val cancelled = AtomicBoolean()
        completer.addCancellationListener({ cancelled.set(true) }, DirectExecutor.INSTANCE)
        executor.execute {
            // Every Throwable completes the future with that error, so a failing task never leaves
            // the future pending.
            if (!cancelled.get()) try { completer.set(task.call()) } catch (e: Throwable) { completer.setException(e) }
        }
        // The returned object only describes the future in its toString.
        return if (kind == 1) "setForegroundAsync" else "getForegroundInfoAsync"
    }
}

class ForegroundInfoTask(private val worker: Worker) : Callable<ForegroundInfo?> {
    /**
     * This may be null when the worker gives no foreground info.
     */
    override fun call(): ForegroundInfo? = worker.foregroundInfo
}

// Posts the worker's notification, tagged with its id.
class UpdateNotificationTask(private val id: UUID, private val info: ForegroundInfo, private val context: Context) : Callable<Any?> {
    override fun call(): Any? {
        // The tag and notification id are always the same, so a second update replaces the earlier
        // notification instead of adding one.
        NotificationManagerCompat.from(context).notify(id.toString(), info.notificationId, info.notification)
        return null
    }
}

// Resumes cont with the finished future's value, its failure's cause, or cancellation.
class ContinuationListener<T>(private val future: Future<T>, private val cont: CancellableContinuation<T>) : Runnable {
    override fun run() {
        // ExecutionException is unwrapped, so the caller sees the task's own exception.
        if (future.isCancelled) cont.cancel()
        else try { cont.resume(ResolvableFuture.getUninterruptibly(future)) } catch (e: ExecutionException) { cont.resumeWithException(e.cause!!) }
    }
}

class FutureCanceller(private val future: Future<*>) : (Throwable?) -> Unit {
    /**
     * false lets a task that is already running finish uninterrupted.
     */
    override fun invoke(cause: Throwable?) { future.cancel(false) }
}

object ResolvableFuture {
    // Reads a done future, retrying on interrupt and keeping the interrupt flag.
    fun <V> getUninterruptibly(future: Future<V>): V {
        var interrupted = false
        try {
            // Each interrupt is recorded and get() is tried again, until the future yields a value
            // or fails.
            while (true) try { return future.get() } catch (e: InterruptedException) { interrupted = true }
        } finally {
            // The interrupt is restored, so code above still sees that the thread was interrupted.
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
