/*
 * Builds the token and capabilities URLs from a base URL, adding a separator only when the text so
 * far doesn't already end with it.
 */
package yo.lib.mp.model.radar

object RadarServer {
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"
    const val authorizationHeader = "Authorization"

    /**
     * sb.last() throws NoSuchElementException on an empty builder, so baseUrl must not be empty.
     */
    private fun appendIfMissing(sb: StringBuilder, ch: Char) {
        if (sb.last() != ch) {
            sb.append(ch)
        }
    }

    /**
     * For base "b", user "u" and password "p" this gives "b/authorize/token?user=u&password=p";
     * the values are appended without URL encoding.
     */
    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        return StringBuilder().also { sb ->
            sb.append(baseUrl)
            appendIfMissing(sb, '/')
            sb.append(authPath)
            appendIfMissing(sb, '?')
            sb.append("user=")
            sb.append(user)
            appendIfMissing(sb, '&')
            sb.append("password=")
            sb.append(password)
        }.toString()
    }

    fun buildCapabilitiesUrl(baseUrl: String): String {
        return StringBuilder().also { sb ->
            sb.append(baseUrl)
            appendIfMissing(sb, '/')
            sb.append(capabilitiesPath)
        }.toString()
    }
}
