package com.nothingsecure

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.*
import java.io.File

/**
 * Holds the entries archive, the record and stored-file lists, and the idle and back-press
 * counters that the timeout and exit flows read.
 */
class MainActivity : AppCompatActivity() {
    lateinit var pref: SharedPreferences
    lateinit var a_idioms: IdiomStore
    var session = ""
    lateinit var db: Db
    var itemsR: List<ConfigHolder> = emptyList()
    var itemsS: List<ConfigHolder> = emptyList()
    lateinit var entries: MutableList<ConfigHolder>
    lateinit var manager: RecordAdapter
    lateinit var entryStore: File
    var counter = 0
    var idleTime = 0
    private val recordsAdapter = RecordAdapter(emptyList())
    /**
     * Only stored files react to a click, offering process or delete; records are display only.
     */
    private val filesAdapter = RecordAdapter(emptyList()) { fileOptions(it) }
    private lateinit var icon: ShapeableImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // RegisterActivity opens the same "pref" file in the same mode, so both read the same
        // stored hash and settings.
        pref = getSharedPreferences("pref", MODE)
        a_idioms = IdiomStore(pref, 1)
        session = intent.getStringExtra("session") ?: ""
        db = Db(this)
        entryStore = File(filesDir, "archive")
        // entryStore must be set first; the manager below is given this same mutable list, so
        // later changes to it show after manager.show.
        entries = readEntries(entryStore, pref)
        // The cast holds because readEntries and SetupAction only ever put ConfigEntry into
        // entries.
        manager = RecordAdapter(entries) { openEntry(it as ConfigEntry) }
        icon = requireViewById(R.id.icon)
        list(R.id.records, recordsAdapter)
        list(R.id.files, filesAdapter)
        list(R.id.entries, manager)
        formButtons()
        click(R.id.clear) {
            // Clearing asks for confirmation first; the second action does nothing, so declining
            // leaves the records as they are.
            showAlert(a_idioms.text(44), a_idioms.text(45), IdiomStore(pref, 0).text(0), a_idioms.text(46), {
                val load = showLoading(pref)
                lifecycleScope.launch(Dispatchers.IO) {
                    MainActivityInfoCoroutine(this@MainActivity, load.text, load.dialog, icon, recordsAdapter).run()
                }
            }, {})
        }
        click(R.id.import_file) {
            process(ImportedItem(requireViewById<EditText>(R.id.path).text.toString()))
        }
        // A new entry gets one above the highest id (1 for an empty list) and empty text, so
        // openEntry does not try to decipher it.
        click(R.id.new_entry) { openEntry(ConfigEntry(nextId(entries), "")) }
        val chooser = ImportExportDialogClick(this, IdiomStore(pref, 0), 0)
        click(R.id.archive) { lifecycleScope.launch { ActionRunner(3, this@MainActivity, PendingAction { chooser.onClick(null) })(null) } }
        requireViewById<Button>(R.id.about).setOnClickListener(ImportExportDialogClick(this, IdiomStore(pref, 0), 1))
        loadLists()
    }

    private fun list(id: Int, adapter: RecordAdapter) = requireViewById<RecyclerView>(id).apply {
        layoutManager = LinearLayoutManager(this@MainActivity)
        this.adapter = adapter
    }

    private fun click(id: Int, action: () -> Unit) = requireViewById<Button>(id).setOnClickListener { action() }

    // Reads the records and stored files again and shows them with the entries.
    fun refresh() {
        // The query returns all columns in table order, so column 0 is id and column 1 is text
        // (info_r) or path (info_s); the reads run on the calling thread and only the adapter
        // updates go to the UI thread, so refresh may be called from a background coroutine.
        itemsR = db.rows("info_r") { ConfigEntry(it.getInt(0), it.getString(1)) }
        itemsS = db.rows("info_s") { StoredItem(it.getInt(0), it.getString(1)) }
        runOnUiThread {
            recordsAdapter.show(itemsR)
            filesAdapter.show(itemsS)
            manager.show(entries)
        }
    }

    fun refreshAfterClear(dialog: Dialog, adapter: RecordAdapter, icon: ShapeableImageView) {
        dialog.dismiss()
        // Shows the records held so far at once; refresh then reads them again and replaces them.
        adapter.show(itemsR)
        icon.setImageResource(R.drawable.match)
        refresh()
    }

    fun refreshAfterDelete(dialog: Dialog, icon: ShapeableImageView) {
        dialog.dismiss()
        filesAdapter.show(itemsS)
        icon.setImageResource(R.drawable.match)
    }

    // A stored file offers two choices: process it (left) or delete it (right).
    private fun fileOptions(item: ConfigHolder) = showArchiveOptions(R.drawable.match, R.drawable.no_match, {
        it.dismiss()
        process(item)
    }, {
        it.dismiss()
        val load = showLoading(pref)
        lifecycleScope.launch(Dispatchers.IO) {
            MainActivityInfoCoroutine(this@MainActivity, load.text, load.dialog, icon, item).runDelete()
        }
    })

    private fun process(item: ConfigHolder) {
        val load = showLoading(pref)
        val work = InfoUpdateCoroutine(this, load.text, a_idioms, item, load.dialog, load.text)
        // A typed path goes through runAes; a stored file goes through runSelected.
        lifecycleScope.launch(Dispatchers.IO) { if (item is ImportedItem) work.runAes() else work.runSelected() }
    }

    // An entry's dialog shows its deciphered text; save stores it enciphered under its id.
    private fun openEntry(entry: ConfigEntry) {
        val dialog = Dialog(this)
        val view = showDialogView(R.layout.entry, dialog)
        val title = view.requireViewById<EditText>(R.id.title)
        val description = view.requireViewById<EditText>(R.id.description)
        val status = view.requireViewById<TextView>(R.id.entry_status)
        // Deciphering runs off the main thread and only for an entry that already has text.
        if (entry.text.isNotEmpty()) lifecycleScope.launch(Dispatchers.IO) {
            PasswordSetupContinuation(0, this@MainActivity, status, title, description, entry, dialog, status, a_idioms)()
        }
        view.requireViewById<Button>(R.id.save).setOnClickListener {
            val load = showLoading(pref)
            // Saving starts from the main thread; the loading dialog and text are handed to the
            // save action.
            ArchiveSaveAction(this, title, description, entry, dialog, icon).invoke(load.dialog, load.text)
        }
    }

    private fun formButtons() {
        click(R.id.login) { openLogin() }
        click(R.id.key) { openKey() }
        click(R.id.settings) { openSettings() }
    }

    // The login form saves a login as an entry; with a number field left empty nothing is saved and the form stays.
    private fun openLogin() {
        val dialog = Dialog(this)
        val view = showDialogView(R.layout.login, dialog)
        val user = view.requireViewById<EditText>(R.id.user).apply { setText(pref.getString("user", "")) }
        view.requireViewById<Button>(R.id.submit).setOnClickListener {
            val load = showLoading(pref)
            lifecycleScope.launch {
                try {
                    LoginSubmitter(this@MainActivity, load.text, load.dialog, user, view.requireViewById(R.id.pin),
                        view.requireViewById(R.id.code), view.requireViewById(R.id.count), view.requireViewById(R.id.note),
                        view.requireViewById(R.id.remember), dialog)()
                } catch (e: NumberFormatException) {
                    // Only the loading dialog closes; the login form stays open so the number can
                    // be corrected.
                    load.dialog.dismiss()
                }
            }
        }
    }

    private fun openKey() {
        val dialog = Dialog(this)
        val view = showDialogView(R.layout.key_dialog, dialog)
        view.requireViewById<RadioGroup>(R.id.algo)
            .check(if (pref.getString("algo", "AES") == "DESede") R.id.desede else R.id.aes)
        lifecycleScope.launch { LabelUpdater(2, pref, view.requireViewById(R.id.key_title), a_idioms)() }
        view.requireViewById<Button>(R.id.change_key).setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                runMainActivityCase(this@MainActivity, view.requireViewById(R.id.key_status), dialog, icon)
            }
        }
    }

    private fun openSettings() {
        val dialog = Dialog(this)
        val view = showDialogView(R.layout.settings, dialog)
        val timeOut = view.requireViewById<EditText>(R.id.time_out).apply { setText(pref.getInt("time_out", 30000).toString()) }
        val delay = view.requireViewById<CheckBox>(R.id.delay).apply { isChecked = pref.getBoolean("delay", true) }
        val dbSus = view.requireViewById<CheckBox>(R.id.db_sus).apply { isChecked = pref.getBoolean("db_sus", true) }
        lifecycleScope.launch { LabelUpdater(12, pref, view.requireViewById(R.id.settings_title), a_idioms)() }
        view.requireViewById<Button>(R.id.save_settings).setOnClickListener {
            // Text that is not an integer saves 30000; for example "abc" stores 30000 and "5000"
            // stores 5000.
            pref.edit().putInt("time_out", timeOut.text.toString().toIntOrNull() ?: 30000)
                .putBoolean("delay", delay.isChecked).putBoolean("db_sus", dbSus.isChecked).apply()
            lifecycleScope.launch { runPreferenceToastCase(pref, view.requireViewById(R.id.settings_status), a_idioms, this@MainActivity) }
        }
    }

    // Flows: the lists load off the main thread at start; the app closes after time_out ms without a touch;
    // a second back press within 500 ms leaves.
    private fun loadLists() {
        val load = showLoading(pref)
        // The loading dialog shows text 1 while DataLoader runs on IO under the watcher.
        lifecycleScope.launch { ActionRunner(4, load.dialog, DialogContent(load.text, a_idioms.text(1)))(null) }
        lifecycleScope.launch(Dispatchers.IO) { TimeoutWatcher(0, DataLoader(this@MainActivity, load.dialog))() }
    }

    private var watch: Job? = null

    // A watch still ticking after a quick pause and resume goes on; only one runs.
    override fun onResume() {
        super.onResume()
        // Clears the stop mark that onPause sets, so the watch can tick again.
        TimerStatus.state = null
        if (watch?.isActive != true) watch = lifecycleScope.launch { TimeoutWatcher(1, this@MainActivity)() }
    }

    override fun onPause() {
        super.onPause()
        TimerStatus.state = TimerState.stop
    }

    override fun onUserInteraction() {
        // Any touch restarts the idle count that the timeout compares against time_out.
        idleTime = 0
    }

    override fun onBackPressed() {
        // The first press only warns, since counter becomes 1; the press that makes it 2 runs the
        // default back handling.
        if (++counter == 2) return super.onBackPressed()
        Toast.makeText(this, a_idioms.text(43), Toast.LENGTH_SHORT).show()
        lifecycleScope.launch { ActionRunner(5, null, this@MainActivity)(this) }
    }

    companion object {
        /**
         * Private mode: only this app can read the "pref" file.
         */
        const val MODE = Context.MODE_PRIVATE
    }
}

/**
 * Version 1 with an empty onUpgrade: raising the version would keep the old tables unchanged.
 */
class Db(context: Context) : SQLiteOpenHelper(context, "vault.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // info_r holds the message records (text and colour); info_s holds the paths of enciphered
        // files.
        db.execSQL("CREATE TABLE info_r (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, colour TEXT)")
        db.execSQL("CREATE TABLE info_s (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Rows come in id order; each list slot first moves the cursor one row, so row always sees the
     * current row, and use closes the cursor even on failure.
     */
    fun <T> rows(table: String, row: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, null, null, null, null, "id").use { c ->
            List(c.count) { c.moveToNext(); row(c) }
        }
}
