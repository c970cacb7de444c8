package app.text

/** Plain text forms of values, as analytics properties and logs write them. */
object TextFormat {
    @JvmStatic
    fun formatBoolean(value: Boolean): String = if (value) "true" else "false"
}
