package net

import java.net.URLDecoder

object UrlUtils {
    /** The URL without its "scheme://" part: "https://example.com/a" gives "example.com/a". */
    @JvmStatic
    fun stripScheme(url: String): String {
        val i = url.indexOf("://")
        return if (i == -1) url else url.substring(i + 3)
    }

    /** The decoded value of the query parameter [name], or null if the URL has none. */
    @JvmStatic
    fun getParam(url: String, name: String): String? {
        val q = url.indexOf('?')
        if (q == -1) return null
        val hash = url.indexOf('#', q)
        val query = if (hash == -1) url.substring(q + 1) else url.substring(q + 1, hash)
        for (part in query.split('&')) {
            val eq = part.indexOf('=')
            val key = if (eq == -1) part else part.substring(0, eq)
            if (key == name) {
                return if (eq == -1) "" else URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            }
        }
        return null
    }
}
