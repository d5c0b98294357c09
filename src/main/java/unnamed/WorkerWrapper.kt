package unnamed

import androidx.concurrent.futures.await
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

sealed class Resolution
class Finished(val result: ListenableWorker.Result) : Resolution()
class ResetWorkerStatus(val reason: Int) : Resolution()
class Failed : Resolution()

// Cancels a running worker; reason is the WorkInfo stop reason.
class WorkerStoppedException(val reason: Int) : CancellationException("Worker stopped, reason $reason")

class WorkerWrapper(val workerContext: CoroutineContext, val workDatabase: WorkDatabase, val spec: WorkSpec,
                    private val worker: ListenableWorker) {
    suspend fun runWorker(): Resolution {
        // RUNNING is stored before the worker starts.
        workDatabase.workSpecDao().setState(WorkInfo.State.RUNNING, spec.id)
        // await suspends until the worker's future completes; a cancelled future throws here.
        return Finished(worker.startWork().await())
    }
}

// Stores a resolution in the WorkSpec: a stop or retry enqueues it again.
class OutcomeWriter(private val resolution: Resolution, private val wrapper: WorkerWrapper) : Callable<Unit> {
    override fun call() {
        val dao = wrapper.workDatabase.workSpecDao()
        val result = (resolution as? Finished)?.result
        dao.setState(when {
            // A stop and a retry both put the work back in the queue.
            resolution is ResetWorkerStatus || result is ListenableWorker.Result.Retry -> WorkInfo.State.ENQUEUED
            // Anything else, including Failed and a failure result, is stored as FAILED.
            result is ListenableWorker.Result.Success -> WorkInfo.State.SUCCEEDED
            else -> WorkInfo.State.FAILED
        }, wrapper.spec.id)
        // Only a Finished resolution has output, and failures store theirs too.
        if (result != null) dao.setOutput(wrapper.spec.id, result.outputData)
    }
}
