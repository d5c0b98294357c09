/*
 * Picks an idiom text by case index and passes it, with the preferences and the label, to
 * awaitDelay. Indices outside 0 to 13 fall back to entry 8, the same entry as case 0.
 */
package unnamed

import android.content.SharedPreferences
import android.widget.TextView

class LabelUpdater(
    private val caseIndex: Int,
    private val preferences: SharedPreferences,
    private val view: TextView,
    private val idioms: IdiomStore
) {
    suspend operator fun invoke() {
        // Idiom entry shown for each case.
        val id = when (caseIndex) {
            0 -> 8
            1 -> 9
            2 -> 12
            3 -> 11
            4 -> 3
            5 -> 4
            6 -> 15
            // Case 3 and case 7 share entry 11, and cases 6 and 11 share entry 15.
            7 -> 11
            8 -> 0
            9 -> 1
            10 -> 2
            11 -> 15
            12 -> 10
            13 -> 6
            else -> 8
        }
        awaitDelay(
            preferences,
            view,
            idioms.text(id)
        )
    }
}
