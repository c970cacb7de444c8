package text

import android.text.Html
import android.text.Spanned

/** String helpers for the callers that take them by name. */
object StringUtils {
    @JvmStatic
    fun toBytes(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

    /**
     * The plain text of HTML, given as parsed HTML (a Spanned, whose text is taken as it is) or
     * as markup.
     */
    @JvmStatic
    fun htmlToPlainText(html: CharSequence): String =
        (if (html is Spanned) html else Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY)).toString().trim()

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.isBlank()

    /** The message as it is; it holds no placeholders. */
    @JvmStatic
    fun format(message: String): String = message

    @JvmStatic
    fun trimIndent(s: String): String = s.trimIndent()

    @JvmStatic
    fun indexOf(s: String?, part: String): Int = s?.indexOf(part) ?: -1

    @JvmStatic
    fun startsWith(s: String?, prefix: String): Boolean = s != null && s.startsWith(prefix)

    @JvmStatic
    fun endsWith(s: String?, suffix: String): Boolean = s != null && s.endsWith(suffix)

    /** "key1value1, key2value2...", from keys and values given in turn. */
    @JvmStatic
    fun buildStringFromKeyValuePair(vararg keysAndValues: String?): String =
        keysAndValues.toList().chunked(2).joinToString(", ") { pair -> pair.joinToString("") { it.toString() } }
}
