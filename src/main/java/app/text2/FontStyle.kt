package app.text2

/**
 * Not a data class, so cache lookups match by instance, not by name and size.
 */
class FontStyle(val fontName: String, val size: Int) {
    var alias: String? = null

    companion object {
    }
}
