package unnamed

import android.content.SharedPreferences

// The texts of one screen (section): 0 common, 1 the vault, 2 the lock screen, 7 the login form.
class IdiomStore(private val pref: SharedPreferences, private val section: Int) {
    /**
     * getValue throws NoSuchElementException for a section or index missing from the table.
     * Example: section 1, text(47) gives "Closed after idle time".
     */
    fun text(i: Int): String = TEXTS.getValue(section).getValue(i)

    private companion object {
        // Indexes are sparse: gaps such as 5 or 14 in section 1 have no text.
        val TEXTS = mapOf(
            0 to mapOf(0 to "OK", 18 to "Loading…"),
            1 to mapOf(
                0 to "Records", 1 to "Working…", 2 to "Wrong key", 3 to "Stored files", 4 to "Entries",
                6 to "Deleting…", 7 to "File removed", 8 to "File processed", 9 to "Clearing…",
                43 to "Press back again to leave", 44 to "Clear all records?", 45 to "They cannot be restored.",
                46 to "Cancel", 47 to "Closed after idle time",
                10 to "Settings", 11 to "Updating…", 12 to "Key", 13 to "Records cleared",
                15 to "About", 16 to "Entries, files and records stay behind one password.",
                19 to "Saving…", 42 to "Create, export or import an archive"
            ),
            2 to mapOf(
                19 to "Checking…", 20 to "Password accepted", 21 to "Wrong password", 22 to "Too many attempts: wait",
                23 to "You may try again"
            ),
            7 to mapOf(0 to "Login saved")
        )
    }
}
