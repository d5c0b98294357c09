package com.nothingsecure

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.*
import java.io.File
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Work runs on real background threads, so this checks at most 200 times, 25 ms apart (about 5
     * s). It idles the main looper before each check.
     */
    private fun until(check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Launched on IO so the work runs off the main thread while `until` idles the looper. The job
     * is never joined; tests wait on its effects instead.
     */
    private fun background(block: suspend () -> Unit) = kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) { block() }

    /**
     * The archive chooser only opens after a biometric prompt succeeds, and that prompt appears
     * asynchronously.
     */
    private fun chooser(a: MainActivity) {
        a.requireViewById<TextView>(R.id.archive).performClick()
        until { org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null }
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        until { dialog().window!!.decorView.findViewById<android.view.View>(R.id.import_archive) != null }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as Dialog

    @Test
    fun clearEmptiesRecordsAndRecordsTheClear() {
        val a = start()
        showMessage(a.pref, a.db, "old", "#1b1b1d")
        a.requireViewById<TextView>(R.id.clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After clearing, the list holds exactly one entry: text 13 of `a_idioms`.
        until { a.itemsR.map { (it as ConfigEntry).text } == listOf(a.a_idioms.text(13)) }
    }

    @Test
    fun deleteRemovesRowOnlyWithDbSus() {
        val a = start()
        // Both settings are tried. The item always leaves the list, but the table row is deleted
        // only when "db_sus" is true.
        for (sus in listOf(true, false)) {
            a.pref.edit().putBoolean("db_sus", sus).commit()
            a.db.writableDatabase.execSQL("DELETE FROM info_s")
            a.db.writableDatabase.execSQL("INSERT INTO info_s (path) VALUES ('f.enc')")
            a.refresh()
            val item = a.itemsS.single()
            val load = a.showLoading(a.pref)
            background { MainActivityInfoCoroutine(a, load.text, load.dialog, a.requireViewById(R.id.icon), item).runDelete() }
            until { !load.dialog.isShowing }
            assertTrue(a.itemsS.isEmpty())
            assertEquals(if (sus) 0 else 1, a.db.rows("info_s") { it.getInt(0) }.size)
        }
    }

    @Test
    fun fileRoundTripThroughImportAndStored() {
        val a = start()
        a.pref.edit().putString("key_l", "k").putString("k_u", "k").commit()
        val file = File(a.filesDir, "doc.txt").apply { writeText("secret bytes") }
        a.requireViewById<EditText>(R.id.path).setText(file.path)
        a.requireViewById<TextView>(R.id.import_file).performClick()
        until { a.itemsS.size == 1 }
        val stored = a.itemsS.single() as StoredItem
        // The stored file must not hold the source bytes unchanged.
        assertTrue(!File(stored.path).readBytes().contentEquals(file.readBytes()))
        // The source is deleted so that its reappearance shows that `runSelected` wrote it back.
        file.delete()
        val load = a.showLoading(a.pref)
        background { InfoUpdateCoroutine(a, load.text, a.a_idioms, stored, load.dialog, load.text).runSelected() }
        until { file.exists() }
        assertEquals("secret bytes", file.readText())
        // After "k_u" changes, restoring the same item fails and lists an error whose text
        // contains "BadPadding".
        a.pref.edit().putString("k_u", "other").commit()
        background { InfoUpdateCoroutine(a, load.text, a.a_idioms, stored, load.dialog, load.text).runSelected() }
        until { a.itemsR.any { (it as ConfigEntry).text.contains("BadPadding") } }
    }

    @Test
    fun entrySavedReadBackExportedAndImported() {
        var a = start()
        a.requireViewById<TextView>(R.id.new_entry).performClick()
        val entry = dialog()
        entry.requireViewById<EditText>(R.id.title).setText("Bank")
        entry.requireViewById<EditText>(R.id.description).setText("pin 1234")
        entry.requireViewById<TextView>(R.id.save).performClick()
        until { !entry.isShowing }
        // A fresh activity proves the entry was persisted, not just held in memory.
        a = start()
        assertEquals(listOf("Bank"), a.entries.map { it.label })
        a.requireViewById<android.view.View>(R.id.entries).let { (it as androidx.recyclerview.widget.RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        until { dialog().requireViewById<EditText>(R.id.description).text.toString() == "pin 1234" }
        // After `create_new_a` empties the list, `import_archive` brings "Bank" back from the
        // exported archive.
        for (id in listOf(R.id.export_archive, R.id.create_new_a, R.id.import_archive)) {
            chooser(a)
            assertEquals(a.a_idioms.text(42), dialog().requireViewById<TextView>(R.id.info).text)
            dialog().requireViewById<android.view.View>(id).performClick()
            if (id == R.id.create_new_a) assertTrue(a.entries.isEmpty())
        }
        assertEquals(listOf("Bank"), a.entries.map { it.label })
        // Under another key the entry can't be read: its label falls back to the id and opening it tells so.
        a.pref.edit().putString("k_u", "other").commit()
        // The malformed line appended to the export must not stop the import: exactly one entry
        // still comes back.
        exportFile(a).appendText("damaged line\n")
        chooser(a)
        dialog().requireViewById<android.view.View>(R.id.import_archive).performClick()
        assertEquals(listOf("#1"), a.entries.map { it.label })
        // After the list changes, the RecyclerView needs a measure and layout pass to bind
        // position 0; otherwise `findViewHolderForAdapterPosition` returns null.
        a.requireViewById<androidx.recyclerview.widget.RecyclerView>(R.id.entries).let { it.measure(0, 0); it.layout(0, 0, 500, 500) }
        a.requireViewById<androidx.recyclerview.widget.RecyclerView>(R.id.entries).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { ShadowToast.getTextOfLatestToast() == a.a_idioms.text(2) }
    }

    @Test
    fun aboutShowsInfoAlert() {
        val a = start()
        a.requireViewById<TextView>(R.id.about).performClick()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.a_idioms.text(16), alert.requireViewById<TextView>(android.R.id.message).text)
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}
