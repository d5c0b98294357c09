/*
 * Runs the worker in its own context and turns the outcome into a resolution: a stop keeps its
 * reason, while cancellation and other errors become Failed. The resolution is then written in one
 * database transaction.
 */
package unnamed

import androidx.work.Logger
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class WorkerWrapperCoroutine(
    private val worker: WorkerWrapper
) {

    suspend fun run(): Any? {
        return try {
            withContext(worker.workerContext) { worker.runWorker() }
        } catch (exception: WorkerStoppedException) {
            ResetWorkerStatus(exception.reason)
        } catch (exception: CancellationException) {
            // Coroutine cancellation arrives as this type on the JVM, so a cancelled run is
            // recorded as Failed without logging.
            Failed()
        } catch (exception: Throwable) {
            Logger.get().error(WorkerWrapperLog.TAG, "Unexpected error in WorkerWrapper", exception)
            Failed()
        }.let { resolution ->
            worker.workDatabase.runInTransaction(OutcomeWriter(resolution, worker))
        }
    }
}
