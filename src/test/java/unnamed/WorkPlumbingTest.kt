package unnamed

import android.app.*
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper.getMainLooper
import androidx.work.*
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo.State.*
import androidx.work.impl.*
import androidx.work.impl.model.*
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.concurrent.*

@Suppress("UNCHECKED_CAST") private fun <T> unchecked(v: Any?) = v as T

@RunWith(RobolectricTestRunner::class)
class WorkPlumbingTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Tasks run on the calling thread, so database writes and callbacks finish before each call
     * returns.
     */
    private val direct = Executor(Runnable::run)
    private fun params() = WorkerParameters(java.util.UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0, 0,
        direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
        { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
    private fun worker(f: SettableFuture<Result>.() -> Unit = {}) =
        object : ListenableWorker(ctx, params()) { override fun startWork() = SettableFuture.create<Result>().apply(f) }
    /**
     * In-memory database (third argument true) holding one spec, "w".
     */
    private fun db() = WorkDatabase.create(ctx, direct, true).apply { workSpecDao().insertWorkSpec(WorkSpec("w", "W")) }

    @Test fun constraintTracking() = runBlocking {
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        val controller = NetworkController(NetworkStateTracker(ctx, direct))
        // Both collectors share one network callback. It is unregistered only when the last
        // collector is cancelled.
        val flow = callbackFlow<Any?> { ActionRunner(0, null, controller)(this) }
        val got = Channel<Any?>(9)
        val a = launch { flow.collect(got::send) }
        val b = launch { flow.collect {} }
        assertEquals(ConstraintsMet, got.receive())
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.single().onLost(ShadowNetwork.newInstance(1))
        assertEquals(ConstraintsNotMet(7), got.receive())
        a.cancelAndJoin()
        assertEquals(1, cm.networkCallbacks.size)
        b.cancelAndJoin()
        assertTrue(cm.networkCallbacks.isEmpty())
        assertEquals(ConstraintsNotMet(7), callbackFlow<Any?> { launch { ActionRunner(6, null, this@callbackFlow)(this) }; awaitClose() }.first())
    }

    @Test fun workProcessor() {
        val db = db().apply { workTagDao().insert(WorkTag("t", "w")) }
        val p = WorkProcessor(db, direct, CoroutineScope(Dispatchers.Default))
        val tags = ArrayList<String>()
        assertNotNull(CompositionLoadTask(p, tags, "w").call())
        assertEquals(listOf("t"), tags)
        val told = LinkedBlockingQueue<WorkGenerationalId>()
        p.listeners += ExecutionListener { id, _ -> told += id }
        // Starting a spec that is not in the database returns false, but listeners are still told
        // its id.
        assertFalse(p.startWork(StartStopToken(WorkGenerationalId("none", 0)), worker()))
        assertEquals("none", told.poll()?.workSpecId)
        val token = StartStopToken(WorkGenerationalId("w", 0))
        assertTrue(p.startWork(token, worker()))
        // Work starts on the Default-dispatcher scope, so this polls until the state reads
        // RUNNING.
        while (db.workSpecDao().getState("w") != RUNNING) Thread.sleep(10)
        StopTask(p, Handler(getMainLooper()), 100).track(token)
        // Advancing the looper by the 100 ms given to StopTask stops the work, tells the listener
        // and puts the spec back to ENQUEUED.
        shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(token.id, told.poll(5, TimeUnit.SECONDS))
        assertEquals(ENQUEUED, db.workSpecDao().getState("w"))
    }

    @Test fun workerWrapper() = runBlocking {
        val db = db()
        val dao = db.workSpecDao()
        suspend fun run(f: SettableFuture<Result>.() -> Unit) =
            WorkerWrapperCoroutine(WorkerWrapper(Dispatchers.Default, db, dao.getWorkSpec("w")!!, worker(f))).run().let { dao.getState("w") }
        assertEquals(SUCCEEDED, run { set(Result.success()) })
        assertEquals(FAILED, run { setException(IllegalStateException()) })
        assertEquals(FAILED, run { cancel(false) })
        assertEquals(1, ShadowLog.getLogsForTag(WorkerWrapperLog.TAG).size)
    }

    @Test fun tableObserver() = runBlocking {
        val db = db() as WorkDatabase_Impl
        // The query is re-run on each change to the WorkTag table, and it starts with an empty
        // list.
        val got = flow { runWorkDatabaseCase(db, this, arrayOf("WorkTag"), Callable { db.workTagDao().getTagsForWorkSpecId("w") }) }.produceIn(this)
        assertEquals(listOf<String>(), got.receive())
        db.workTagDao().insert(WorkTag("t", "w"))
        assertEquals(listOf("t"), got.receive())
        got.cancel()
    }

    @Test fun foregroundNotification() = runBlocking {
        val info = ForegroundInfo(5, Notification.Builder(ctx, "c").build())
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val queue = ArrayList<Runnable>()
        // The given executor runs the foreground update. With `queue::add`, the call stays
        // suspended until the queued task is run by hand.
        suspend fun fg(i: ForegroundInfo?, ex: Executor) = runWorkerNotificationCase(object : Worker(ctx, params()) {
            override fun doWork() = Result.success()
            override fun getForegroundInfo(): ForegroundInfo = unchecked(i)
        }, WorkSpec("w", "W"), ForegroundUpdater(WorkManagerTaskExecutor(ex)), ctx)
        // An important worker that returns no ForegroundInfo fails with this message.
        assertEquals("Worker was marked important (W) but did not provide ForegroundInfo", runCatching { fg(null, direct) }.exceptionOrNull()?.message)
        fg(info, direct)
        assertEquals(1, nm.size())
        val d = async { fg(info, queue::add) }
        yield()
        assertFalse(d.isCompleted)
        queue.removeAt(0).run()
        d.await()
        val c = async { fg(info, queue::add) }
        yield()
        c.cancelAndJoin()
        queue.removeAt(0).run()
        assertEquals(2, nm.size())
    }

    @Test fun serialExecutor() {
        val ran = CopyOnWriteArrayList<Int>()
        val done = CountDownLatch(1)
        // Tasks run one at a time in submission order. The sleep shows that 3 never overtakes 1,
        // and the task that throws does not stop the one after it.
        val ex = SerialExecutor(Executors.newCachedThreadPool())
        ex.execute { Thread.sleep(50); ran += 1 }
        ex.execute { error("boom") }
        ex.execute { ran += 3; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(1, 3), ran)
    }
}
