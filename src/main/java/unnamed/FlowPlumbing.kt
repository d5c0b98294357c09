package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/** A flow whose producer block sends into a channel; ActionRunner 1 runs the block inside channelFlow. */
class ChannelSource(private val block: suspend ProducerScope<Any?>.() -> Unit) : Flow<Any?> {
    /**
     * Runs the block directly in the given producer scope.
     */
    suspend fun collectTo(scope: ProducerScope<Any?>) = block(scope)

    override suspend fun collect(collector: FlowCollector<Any?>) =
        channelFlow<Any?> { ActionRunner(1, null, this@ChannelSource)(this) }.collect(collector)
}

/** Collects [flow] in [context] (ActionRunner 2) and emits each value back in the collector's context (the emit case). */
class FlowOperator(val flow: Flow<Any?>, private val context: CoroutineContext) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The Job is dropped so that switching back for each emit restores the collector's
        // dispatcher while staying a child of the running coroutine.
        val outer = currentCoroutineContext().minusKey(Job)
        withContext(context) {
            ActionRunner(2, null, this@FlowOperator)(FlowCollector<Any?> { withContext(outer) { ActionRunner(7, null, collector)(it) } })
        }
    }
}

/** Passes on only values that differ from the previous one. */
class DistinctFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
        upstream.collect(MappingFlowCollector(this, Holder(FlowSymbols.UNSET), collector))
}

class Holder(@JvmField var value: Any?)

object FlowSymbols {
    @JvmField val UNSET = Any()
}
