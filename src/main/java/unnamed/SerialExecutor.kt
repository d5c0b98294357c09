package unnamed

import java.util.concurrent.Executor

// Runs tasks one at a time in submission order on executor; each task schedules the next when done.
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(task: Runnable) {
        tasks.add(DispatchRunnable(task, this))
        // A task that arrives while another is active only joins the queue.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // An empty queue leaves active null, so the next execute starts the chain again.
        active = tasks.removeFirstOrNull()
        active?.let(executor::execute)
    }
}
