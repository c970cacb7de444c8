/*
 * Appends comma-separated question marks to a StringBuilder: count 3 gives ?,?,? and a count of
 * zero or less appends nothing.
 */
package app.util

object DbPlaceholders {
    @JvmField
    val EMPTY = emptyArray<String>()

    fun newBuilder(): StringBuilder {
        return StringBuilder()
    }

    fun appendPlaceholders(sb: StringBuilder, count: Int) {
        for (i in 0 until count) {
            sb.append('?')
            if (i < count - 1) {
                sb.append(',')
            }
        }
    }
}
