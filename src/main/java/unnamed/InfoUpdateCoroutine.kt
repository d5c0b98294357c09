/*
 * Runs one file job off the main thread: it shows a step message, waits according to the delay
 * setting, loads a key, then passes the item's path, the database and progress and finish handlers
 * to processFile along with an algorithm name. runAes always asks for "AES" and loads its key from
 * the "key_l" setting; runSelected uses the stored "algo" setting, falling back to "AES" when it
 * is unset.
 */
package unnamed

import android.app.Dialog
import android.widget.TextView
import com.nothingsecure.MainActivity

class InfoUpdateCoroutine(
    private val activity: MainActivity,
    private val pView: TextView,
    private val a_idioms: IdiomStore,
    private val item: ConfigHolder,
    private val dialog: Dialog,
    private val statusView: TextView
) {

    suspend fun runAes() {
        awaitDelay(
            activity.pref,
            pView,
            a_idioms.text(11)
        )
        val pref = activity.pref
        val key = loadKey(pref, pref.getString("key_l", "").toString(), false)

        val pref1 = activity.pref
        processFile(
            activity,
            key,
            pref1,
            (item as ImportedItem).path,
            activity.db,
            ProgressUpdater(dialog, statusView, activity, 0),
            FinishHandler(dialog, activity, 1),
            activity.a_idioms.text(8),
            "AES"
        )
    }

    suspend fun runSelected() {
        awaitDelay(
            activity.pref,
            pView,
            a_idioms.text(11)
        )
        val key = loadKey(activity.pref)

        val pref1 = activity.pref
        processFile(
            activity,
            key,
            pref1,
            (item as StoredItem).path,
            activity.db,
            ProgressUpdater(dialog, statusView, activity, 1),
            FinishHandler(dialog, activity, 3),
            activity.a_idioms.text(8),
            pref1.getString("algo", "AES").toString()
        )
    }
}
