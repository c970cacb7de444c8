/*
 * Gives the minimum query length before a search runs: one for ideographic text, two otherwise.
 */
package yo.lib.mp.model.location

import text.CharClass

object LocationSearchUtil {
    private val MIN_SEARCH_LENGTH = 2

    fun getMinSearchLength(text: String): Int {
        return if (CharClass.isIdeographic(text)) 1 else MIN_SEARCH_LENGTH
    }
}
