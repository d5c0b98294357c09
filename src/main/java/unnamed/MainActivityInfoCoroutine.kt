/*
 * Background steps behind two main-screen actions: clearing every "info_r" row and removing one
 * stored item. Each shows a step message, waits, changes the database and the activity's in-memory
 * list, shows a result message, then switches to the main thread to refresh the views.
 */
package unnamed

import android.app.Dialog
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.nothingsecure.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivityInfoCoroutine(
    private val activity: MainActivity,
    private val view: TextView,
    private val dialog: Dialog,
    private val icon: ShapeableImageView,
    private val other: Any?
) {

    suspend fun run() {
        val db = activity.db
        awaitDelay(activity.pref, view, activity.a_idioms.text(9))
        db.writableDatabase.delete("info_r", null, null)
        activity.itemsR = emptyList()
        showMessage(activity.pref, db, activity.a_idioms.text(13), "#1b1b1d")
        val adapter = other as RecordAdapter
        withContext(Dispatchers.Main) {
            activity.refreshAfterClear(dialog, adapter, icon)
        }
    }

    suspend fun runDelete() {
        val item = other as ConfigHolder
        val db = activity.db
        awaitDelay(activity.pref, view, activity.a_idioms.text(6))
        // With "db_sus" off (it defaults to on), the row stays in "info_s" and only the in-memory
        // list drops the item; the StoredItem cast happens only in this branch.
        if (activity.pref.getBoolean("db_sus", true)) {
            val args = arrayOf((item as StoredItem).id.toString())
            db.writableDatabase.delete("info_s", "id = ?", args)
        }
        activity.itemsS = activity.itemsS - item
        showMessage(activity.pref, db, activity.a_idioms.text(7), "#1b1b1d")
        withContext(Dispatchers.Main) {
            activity.refreshAfterDelete(dialog, icon)
        }
    }
}
