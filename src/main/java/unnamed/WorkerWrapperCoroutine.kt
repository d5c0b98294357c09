package unnamed

import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class WorkerWrapperCoroutine(
    private val worker: at0
) {

    suspend fun run(): Any? {
        return try {
            // Runs the worker body on the worker's own dispatcher rather than the caller's.
            withContext(worker.l) { worker.b() }
        } catch (exception: qs0) {
            vs0(exception.b)
        } catch (exception: CancellationException) {
            // Cancellation is turned into a result value instead of rethrown, so the outcome is
            // always reported below.
            ts0()
        } catch (exception: Throwable) {
            val TAG = bt0.a
            f10.d().c(TAG, "Unexpected error in WorkerWrapper", exception)
            ts0()
        }.let { ws ->
            worker.g.n(i10(1, ws, worker))
        }
    }
}
