/*
 * Builds the autocomplete URL for the location suggestion service from a query, a response limit,
 * a language, a caller tag, and the app's build id and client id. Each optional parameter adds its
 * own trailing ampersand, so the fixed output and format parameters can follow directly.
 */
package yo.lib.mp.model.server

import app.flags.AppBuildInfo
import text.CharClass
import app.download.UriUtils
import yo.lib.mp.model.options.GeneralSettings

object LocationServer {
    /**
     * Read once, when the object is first used.
     */
    private val build: String

    init {
        build = AppBuildInfo.Flags.buildId()
    }

    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        // Only the query is URI-encoded; lang, build, citem and cid are appended as given.
        val term = UriUtils.encodeUri(query)
        // A value of -1 means the parameter is omitted; only queries that allow short terms send
        // min_term_length=1.
        var minTermLength = -1
        if (CharClass.allowsShortTerm(query)) {
            minTermLength = 1
        }

        var sb = StringBuilder()
        sb.append(serverUrl)
        sb.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete?")

        sb.append("term=")
        sb.append(term)
        sb.append("&")

        sb.append("max_response_count=")
        sb.append(maxResponseCount)
        sb.append("&")

        if (minTermLength != -1) {
            sb.append("min_term_length=")
            sb.append(minTermLength)
            sb.append("&")
        }

        if (lang != null) {
            sb.append("lang=")
            sb.append(lang)
            sb.append("&")
        }

        if (build != "") {
            sb.append("build=")
            sb.append(build)
            sb.append("&")
        }

        if (citem != "") {
            sb.append("citem=")
            sb.append(citem)
            sb.append("&")
        }

        sb.append("output=json&")
        sb.append("format=2")

        // cid comes after format and adds its own leading ampersand. For example, max 10 and lang
        // "en" give
        // ...autocomplete?term=<encoded>&max_response_count=10&lang=en&...output=json&format=2&cid=<id>.
        val clientId = GeneralSettings.clientId
        if (clientId != "") {
            sb.append("&")
            sb.append("cid=")
            sb.append(clientId)
        }

        return sb.toString()
    }
}
