package m7

/**
 * Hides secrets (sign-in tokens and the like) before they reach a log line.
 */
object TextMasker {
    private const val SHOWN = 4

    /**
     * Keeps the first and last four characters and stars the rest, so a logged token can be told
     * apart from another without being usable; a value of eight characters or fewer is starred
     * whole. Null gives "null".
     */
    @JvmStatic
    fun mask(text: String?): String {
        if (text == null) return "null"
        if (text.length <= 2 * SHOWN) return "*".repeat(text.length)
        return text.substring(0, SHOWN) + "*".repeat(text.length - 2 * SHOWN) + text.substring(text.length - SHOWN)
    }
}
