package text

import java.util.Locale
import java.util.UUID

/**
 * Small text helpers: number padding for resource names, character classes, indenting of
 * multi-line debug text and a few URL edits.
 */
object CharClass {
    private const val INDENT = "    "

    /** "07" for 7; numbers of two digits or more are written as they are. */
    @JvmStatic
    fun padTwoDigits(n: Int): String = if (n in 0..9) "0$n" else n.toString()

    @JvmStatic
    fun twoDigits(n: Int): String = padTwoDigits(n)

    @JvmStatic
    fun pad(n: Int): String = padTwoDigits(n)

    @JvmStatic
    fun label(n: Int): String = padTwoDigits(n)

    @JvmStatic
    fun formatNumber(n: Int): String = padTwoDigits(n)

    @JvmStatic
    fun toIconCode(n: Int): String = padTwoDigits(n)

    @JvmStatic
    fun isLetter(c: Char): Boolean = Character.isLetter(c)

    @JvmStatic
    fun isDigit(c: Char): Boolean = Character.isDigit(c)

    /** Spaces, tabs and line breaks: the characters that separate words. */
    @JvmStatic
    fun isSeparator(c: Char): Boolean = Character.isWhitespace(c)

    /** 1 gives "a", 2 gives "b"... */
    @JvmStatic
    fun toLetter(n: Int): String = ('a' + (n - 1)).toString()

    @JvmStatic
    fun capitalize(s: String): String =
        if (s.isEmpty()) s else s.substring(0, 1).uppercase(Locale.US) + s.substring(1)

    /** The lowest [digits] hex digits of [value], zero-padded. */
    @JvmStatic
    fun toHex(value: Int, digits: Int): String {
        val s = Integer.toHexString(value)
        return if (s.length >= digits) s.substring(s.length - digits) else "0".repeat(digits - s.length) + s
    }

    @JvmStatic
    fun toHexString(value: Int): String = Integer.toHexString(value)

    /** "#rrggbb" of an RGB colour. */
    @JvmStatic
    fun formatColor(color: Int): String = "#" + toHex(color and 0xffffff, 6)

    @JvmStatic
    fun format(value: Boolean): String = value.toString()

    /** Multi-line text for a debug dump, each line indented. */
    @JvmStatic
    fun format(text: String): String = indent(text)

    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { INDENT + it }

    @JvmStatic
    fun sanitize(text: String): String = text.trim()

    @JvmStatic
    fun parseBoolean(s: String?): Boolean = s != null && (s.equals("true", ignoreCase = true) || s == "1")

    @JvmStatic
    fun contains(array: Array<String>, s: String?): Boolean = s != null && array.contains(s)

    @JvmStatic
    fun uniqueString(): String = UUID.randomUUID().toString()

    /** A Hangul (Korean) letter. */
    @JvmStatic
    fun isKR(c: Char): Boolean =
        c in '\uAC00'..'\uD7AF' || c in '\u1100'..'\u11FF' || c in '\u3130'..'\u318F'

    /** The text holds a Chinese, Japanese or Korean character. */
    @JvmStatic
    fun isIdeographic(text: String): Boolean = text.any {
        isKR(it) || it in '\u3040'..'\u30FF' || it in '\u3400'..'\u4DBF' || it in '\u4E00'..'\u9FFF' || it in '\uF900'..'\uFAFF'
    }

    /** One or two letters are enough for a search in the ideographic scripts. */
    @JvmStatic
    fun allowsShortTerm(query: String): Boolean = isIdeographic(query)

    /** A postal code: digits, with at most one space or dash, and 3 to 10 characters long. */
    @JvmStatic
    fun isZipCode(query: String): Boolean {
        val s = query.trim()
        return s.length in 3..10 && s.any { it.isDigit() } && s.all { it.isDigit() || it == ' ' || it == '-' } &&
            s.count { it == ' ' || it == '-' } <= 1
    }

    /** The URL without its fragment; the query keeps its parameters (place, kind, citem...). */
    @JvmStatic
    fun stripQuery(url: String): String {
        val i = url.indexOf('#')
        return if (i == -1) url else url.substring(0, i)
    }

    @JvmStatic
    fun normalize(url: String): String = stripQuery(url.trim())

    /** The URL without the query parameter [name]. */
    @JvmStatic
    fun removeParam(url: String, name: String): String {
        val q = url.indexOf('?')
        if (q == -1) return url
        val hash = url.indexOf('#', q)
        val query = if (hash == -1) url.substring(q + 1) else url.substring(q + 1, hash)
        val kept = query.split('&').filter { it.isNotEmpty() && it.substringBefore('=') != name }
        val rest = if (hash == -1) "" else url.substring(hash)
        return url.substring(0, q) + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + rest
    }
}
