package unnamed

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import java.util.concurrent.Callable

// Hands query's result to the collector at once and again after each change to the named tables.
class TableObserverBlock(private val db: RoomDatabase, private val collector: FlowCollector<Any?>,
                         private val tables: Array<String>, private val query: Callable<Any?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Conflated: several changes during one query collapse into a single rerun.
        val changes = Channel<Unit>(Channel.CONFLATED)
        val observer = object : InvalidationTracker.Observer(tables) {
            override fun onInvalidated(tables: Set<String>) { changes.trySend(Unit) }
        }
        // The first signal makes the query run once before any table changes.
        changes.trySend(Unit)
        // A rendezvous channel: the next query waits until the collector has taken the last
        // result.
        val results = Channel<Any?>()
        scope.launch(Dispatchers.IO) {
            db.invalidationTracker.addObserver(observer)
            try {
                // The observer is removed on every exit, including cancellation.
                for (change in changes) results.send(query.call())
            } finally {
                db.invalidationTracker.removeObserver(observer)
            }
        }
        // results is never closed here, so this suspends until the scope is cancelled.
        collector.emitAll(results)
    }
}
