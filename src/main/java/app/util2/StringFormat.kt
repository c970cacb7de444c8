package app.util2

/**
 * printf-style formatting of log messages ("%d", "%s", "%f", "%b").
 */
object StringFormat {
    @JvmStatic
    fun format2(format: String, vararg args: Any?): String = String.format(format, *args)
}
