package unnamed

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.DirectExecutor
import androidx.concurrent.futures.await
import androidx.fragment.app.FragmentActivity
import androidx.work.Logger
import androidx.work.Worker
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkSpec
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import com.nothingsecure.R
import com.nothingsecure.RegisterActivity
import java.security.MessageDigest
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

suspend fun runWorkDatabaseCase(db: WorkDatabase_Impl, collector: FlowCollector<Any?>, ss: Array<String>, query: Callable<Any?>) {
    coroutineScope(TableObserverBlock(db, collector, ss, query))
}

suspend fun runPreferenceToastCase(prefs: SharedPreferences, view: TextView, q: IdiomStore, activity: FragmentActivity) {
    awaitDelay(prefs, view, q.text(11))

    Toast.makeText(activity, q.text(11), Toast.LENGTH_SHORT).show()
}

suspend fun runMainActivityCase(h: MainActivity, view: TextView, dialog: Dialog, view1: ShapeableImageView) {
    val preferences = h.pref
    val q = h.a_idioms

    awaitDelay(preferences, view, q.text(1))

    val currentPrefs = h.pref

    handleDialog(
        h,
        currentPrefs,
        dialog,
        view,
        h.session,
        ImageViewAction(h, view1, 1),
        ActivityAction(h, 1),
        ActivityCallback(h, 2),
        currentPrefs.getString("k_u", "").toString(),
        currentPrefs.getString("algo", "AES").toString(),
        false
    )
}

@OptIn(ExperimentalStdlibApi::class)
suspend fun runRegisterActivityCase(h: RegisterActivity, view: TextView, bytes: ByteArray, dialog: Dialog) {
    val pref = h.pref
    val idioms = h.r_a_idioms
    awaitDelay(pref, view, idioms.text(19))

    // Defaults to the match message and icon; both are replaced only when the digest differs.
    val message = ValueHolder<String>()
    message.value = h.r_a_idioms.text(20)
    val icon = IntHolder()
    icon.value = R.drawable.match
    // The stored hash is kept as hex text
    val digest = MessageDigest.getInstance("SHA256").digest(bytes)
    // storedHash must be non-null and hold an even-length hex string; requireNonNull throws on
    // null, and hexToByteArray throws on odd length or non-hex characters.
    val expected = String(Objects.requireNonNull(h.storedHash), Charsets.UTF_8).hexToByteArray()
    // isEqual compares in time independent of where the bytes first differ, and returns false when
    // the lengths differ, so a stored value that is not 32 bytes never matches.
    if (!MessageDigest.isEqual(digest, expected)) {
        message.value = h.r_a_idioms.text(21)
        icon.value = R.drawable.no_match
    }
    withContext(Dispatchers.Main, MatchResultBlock(dialog, h, message, icon, 2))
}

suspend fun runWorkerNotificationCase(worker: Worker, info: WorkSpec, updater: ForegroundUpdater, context: Context): Any? {
    val str = info.workerClassName

    val g = CallbackToFutureAdapter.getFuture(ExecutorResolver(2, worker.backgroundExecutor, ForegroundInfoTask(worker))).await()

    // A worker marked important must supply ForegroundInfo; a null result fails here before any
    // notification update is attempted.
    g ?: throw IllegalStateException(
        "Worker was marked important ($str) but did not provide ForegroundInfo"
    )

    Logger.get().debug(ForegroundLog.TAG, "Updating notification for $str")
    // The notification update runs on the serial executor, so updates are applied one at a time in
    // submission order.
    val future = CallbackToFutureAdapter.getFuture(
        ExecutorResolver(1, updater.taskExecutor.serialTaskExecutor, UpdateNotificationTask(worker.id, g, context))
    )
    try {
        // A future that has already completed is read directly, with no suspension.
        if (future.isDone) {
            return ResolvableFuture.getUninterruptibly(future)
        }
    } catch (e: ExecutionException) {
        // Rethrows the task's own failure rather than the ExecutionException wrapper, so callers
        // see the original exception type.
        throw e.cause!!
    }
    // Suspend until the update future completes; cancelling the coroutine cancels the future
    return suspendCancellableCoroutine { cont ->
        future.addListener(ContinuationListener(future, cont), DirectExecutor.INSTANCE)
        cont.invokeOnCancellation(FutureCanceller(future))
    }
}
