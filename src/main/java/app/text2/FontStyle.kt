package app.text2

/**
 * Not a data class, so cache lookups match by instance, not by name and size.
 */
class FontStyle(val fontName: String, val size: Int) {
    var alias: String? = null

    /** The nominal height of a line in this style, its size in pixels. */
    fun fontHeight(): Float = size.toFloat()

    /** The style's name, kept as its [alias]. */
    var name: String?
        get() = alias
        set(value) { alias = value }

    companion object {
    }
}
