package unnamed

import android.os.Handler
import android.os.SystemClock
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.ExecutionListener
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.Executor

fun interface WorkScheduler { fun stopWork(token: StartStopToken, reason: Int) }

// Runs work items of the work database; listeners are told on mainExecutor when each ends.
class WorkProcessor(@JvmField val workDatabase: WorkDatabase, private val mainExecutor: Executor, private val scope: CoroutineScope) :
    WorkScheduler {
    @JvmField val lock = Any()
    @JvmField val listeners = ArrayList<ExecutionListener>()
    private val running = HashMap<String, Job>()

    // An id without a WorkSpec is reported as executed at once and not started.
    fun startWork(token: StartStopToken, worker: ListenableWorker): Boolean {
        val id = token.id
        val tags = ArrayList<String>()
        // The lookup runs in one database transaction. Null means the id has no WorkSpec.
        val spec = workDatabase.runInTransaction(CompositionLoadTask(this, tags, id.workSpecId)) as WorkSpec?
        if (spec == null) {
            // Listeners are told even when nothing started, so they never wait on a missing id.
            mainExecutor.execute(DispatchRunnable(3, this, id))
            return false
        }
        Logger.get().debug(ProcessorLog.TAG, "Starting ${id.workSpecId}, tags $tags")
        // LAZY: the job is registered before it starts. Otherwise a quick job could remove itself
        // first and leave a stale entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            WorkerWrapperCoroutine(WorkerWrapper(Dispatchers.Default, workDatabase, spec, worker)).run()
            // The job is removed under the lock before listeners hear it ended.
            synchronized(lock) { running.remove(id.workSpecId) }
            mainExecutor.execute(DispatchRunnable(3, this@WorkProcessor, id))
        }
        synchronized(lock) { running[id.workSpecId] = job }
        job.start()
        return true
    }

    override fun stopWork(token: StartStopToken, reason: Int) {
        // The map is read under the lock and the job cancelled outside it. An unknown id does
        // nothing.
        synchronized(lock) { running[token.id.workSpecId] }?.cancel(WorkerStoppedException(reason))
    }
}

// Stops a work item with the timeout reason once timeoutMs have passed.
class StopTask(@JvmField val owner: WorkScheduler, private val handler: Handler, private val timeoutMs: Long) {
    fun track(token: StartStopToken) {
        // The token tags the post, so it can be removed by token. Uptime stops in deep sleep.
        // Example: timeoutMs 600000 fires after ten minutes of uptime.
        handler.postAtTime(DispatchRunnable(5, this, token), token, SystemClock.uptimeMillis() + timeoutMs)
    }
}
