/*
 * Suspend entry points that each run one case and then hand off to shared helpers. The database
 * case runs a table-observer block inside a coroutine scope. The preference, main-activity and
 * register cases first await awaitDelay with a localized text, then show a toast, open a dialog,
 * or report a hash comparison on the main thread. The worker case gets a worker's foreground info
 * on its background executor, then updates its notification on the serial task executor and waits
 * for that to finish.
 */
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

suspend fun runWorkDatabaseCase(db: WorkDatabase_Impl, collector: FlowCollector<Any?>, tables: Array<String>, query: Callable<Any?>) {
    // coroutineScope runs TableObserverBlock as its body and returns only after every child
    // coroutine it starts has finished.
    coroutineScope(TableObserverBlock(db, collector, tables, query))
}

suspend fun runPreferenceToastCase(prefs: SharedPreferences, view: TextView, idioms: IdiomStore, activity: FragmentActivity) {
    awaitDelay(prefs, view, idioms.text(11))

    // The toast shows the same idiom text that was given to awaitDelay, and only after that delay
    // returns.
    Toast.makeText(activity, idioms.text(11), Toast.LENGTH_SHORT).show()
}

suspend fun runMainActivityCase(activity: MainActivity, view: TextView, dialog: Dialog, icon: ShapeableImageView) {
    val preferences = activity.pref
    val idioms = activity.a_idioms

    awaitDelay(preferences, view, idioms.text(1))

    // activity.pref is read again after the suspension, so handleDialog gets whatever the property
    // holds at that point.
    val currentPrefs = activity.pref

    // If "k_u" is absent the value is empty text, and if "algo" is absent it is "AES"; toString
    // turns a null result into the text "null".
    handleDialog(
        activity,
        currentPrefs,
        dialog,
        view,
        activity.session,
        ImageViewAction(activity, icon, 1),
        ActivityAction(activity, 1),
        ActivityCallback(activity, 2),
        currentPrefs.getString("k_u", "").toString(),
        currentPrefs.getString("algo", "AES").toString(),
        false
    )
}

@OptIn(ExperimentalStdlibApi::class)
suspend fun runRegisterActivityCase(activity: RegisterActivity, view: TextView, bytes: ByteArray, dialog: Dialog) {
    val pref = activity.pref
    val idioms = activity.r_a_idioms
    awaitDelay(pref, view, idioms.text(19))

    val message = ValueHolder<String>()
    message.value = activity.r_a_idioms.text(20)
    val icon = IntHolder()
    icon.value = R.drawable.match
    // The stored hash is kept as hex text
    val digest = MessageDigest.getInstance("SHA256").digest(bytes)
    // requireNonNull throws NullPointerException when no hash is stored, and hexToByteArray throws
    // on an odd length or a non-hex character.
    val expected = String(Objects.requireNonNull(activity.storedHash), Charsets.UTF_8).hexToByteArray()
    // isEqual returns false when the lengths differ, so a stored value that does not decode to 32
    // bytes always reports no match.
    if (!MessageDigest.isEqual(digest, expected)) {
        message.value = activity.r_a_idioms.text(21)
        icon.value = R.drawable.no_match
    }
    // The dialog is updated on Dispatchers.Main because view work must run on the UI thread.
    withContext(Dispatchers.Main, MatchResultBlock(dialog, activity, message, icon, 2))
}

suspend fun runWorkerNotificationCase(worker: Worker, info: WorkSpec, updater: ForegroundUpdater, context: Context): Any? {
    val workerClassName = info.workerClassName

    // await suspends until the worker's ForegroundInfoTask completes its future on the worker's
    // background executor.
    val foregroundInfo = CallbackToFutureAdapter.getFuture(ExecutorResolver(2, worker.backgroundExecutor, ForegroundInfoTask(worker))).await()

    foregroundInfo ?: throw IllegalStateException(
        "Worker was marked important ($workerClassName) but did not provide ForegroundInfo"
    )

    Logger.get().debug(ForegroundLog.TAG, "Updating notification for $workerClassName")
    val future = CallbackToFutureAdapter.getFuture(
        ExecutorResolver(1, updater.taskExecutor.serialTaskExecutor, UpdateNotificationTask(worker.id, foregroundInfo, context))
    )
    try {
        // If the update future has already completed, its result is returned without suspending.
        if (future.isDone) {
            return ResolvableFuture.getUninterruptibly(future)
        }
    } catch (e: ExecutionException) {
        // The ExecutionException wrapper is removed so that callers see the exception the update
        // task actually failed with.
        throw e.cause!!
    }
    // Suspend until the update future completes; cancelling the coroutine cancels the future
    return suspendCancellableCoroutine { cont ->
        future.addListener(ContinuationListener(future, cont), DirectExecutor.INSTANCE)
        cont.invokeOnCancellation(FutureCanceller(future))
    }
}
