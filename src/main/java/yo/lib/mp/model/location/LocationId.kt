/*
 * Converts location ids between bare and prefixed forms: bare ids gain "gn:" and ids starting with
 * "#" pass through. The strip methods and getLong drop everything up to the first colon, whatever
 * the prefix.
 */
package yo.lib.mp.model.location

object LocationId {
    const val HOME = "#home"

    @JvmStatic
    fun normalizeId(id: String): String {
        return normalizeIdNotNull(id)
    }

    @JvmStatic
    fun normalizeIdNotNull(id: String): String {
        // An empty id throws IllegalStateException. For example, "2640729" becomes "gn:2640729",
        // while "#home" and "gn:2640729" come back unchanged.
        check(id != "")
        if (id.indexOf("#") == 0) return id
        return if (id.indexOf(":") == -1) "gn:" + id else id
    }

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        if (id == null) return null
        return normalizeIdNotNull(id)
    }

    @JvmStatic
    fun stripGn(id: String): String {
        return checkNotNull(stripGnOrNull(id))
    }

    @JvmStatic
    fun stripGnOrNull(id: String?): String? {
        var id = id
        if (id == null) return null
        val i = id.indexOf(":")
        if (i != -1) {
            id = id.substring(i + 1)
        }
        return id
    }

    @JvmStatic
    fun getLong(inId: String): Long {
        var id = inId
        val i = id.indexOf(":")
        if (i != -1) {
            id = id.substring(i + 1)
        }
        // Throws NumberFormatException when the remainder is not a plain number, as with "#home",
        // which has no colon to strip.
        return id.toLong()
    }
}
