package unnamed

import kotlinx.coroutines.flow.FlowCollector

class MappingFlowCollector: FlowCollector<Any?> {

    /**
     * A state of 0 filters out repeats and 1 forwards values while recording failures; the
     * constructor used decides which.
     */
    private var state = 0
    private lateinit var delegate: FlowCollector<Any?>
    private lateinit var holder:  Holder



    constructor(block: FlowCollector<Any?>, data: Holder)  {
        state = 1
        delegate = block
        holder = data
    }



    constructor(source: DistinctFlow, data: Holder, block: FlowCollector<Any?>)  {
        state = 0
        holder = data
        delegate = block
    }
    override  suspend fun emit(value: Any?) {

       if(state == 0) {
        // Passes a value on only when it differs from the previous one.
        if (holder.value === FlowSymbols.UNSET || holder.value != value) {
            holder.value = value
            delegate.emit(value)
        }
        return
    }

      // Remembers a failure thrown downstream before rethrowing it.
      try {
          delegate.emit(value)
      }
      catch (t: Throwable) {
          // The holder keeps the exception so upstream code can tell a downstream failure apart
          // from its own.
          holder.value = t
          throw t
      }


    }

}
