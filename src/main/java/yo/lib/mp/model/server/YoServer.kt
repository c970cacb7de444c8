/*
 * Holds the main server's names and client id and builds its URLs. instantiate must run before
 * serverUrl, serverScriptUrl or formatClientIdPostfix are read, because they use lateinit fields
 * that throw while unset. locationServerName must likewise be assigned before locationServerUrl is
 * read. World request URLs combine the script path, the optional version and every entry of the
 * shared params.
 */
package yo.lib.mp.model.server

import app.flags.AppBuildInfo
import i18n.Strings
import net.ServerParams
import yo.lib.mp.model.YoModel

object YoServer {
    const val CITEM_APP = "app"
    const val CITEM_DAYDREAM = "daydream"
    const val CITEM_FAVORITE_LOCATIONS = "favoriteLocations"
    const val CITEM_GEO_JOB = "geoJob"
    const val CITEM_NOTIFICATION = "notification"
    const val CITEM_PROGRESS_WAIT_PAGE = "progressWaitPage"
    const val CITEM_RAIN_NOTIFICATION = "rainNotification"
    const val CITEM_SKY_ERASER_PREVIEW = "valdeRoPreview"
    const val CITEM_TEMPERATURE_NOTIFICATION = "temperatureNotification"
    const val CITEM_TV_APP = "tvApp"
    const val CITEM_WALLPAPER = "wallpaper"
    const val CITEM_WIDGET = "widget"

    const val APP_DOMAIN = "app.skyview.example"
    const val CITEM_CURRENT_PROVIDERS = "currentProviders"

    @JvmStatic
    lateinit var serverName: String
    lateinit var locationServerName: String
    lateinit var clientId: String
    val COMMENTO_URL_SCHEME = if (AppBuildInfo.Flags.isDebugBuild()) "http://" else "https://"
    val ML_URL_SCHEME = if (AppBuildInfo.Flags.isDebugBuild()) "http://" else "https://"
    /**
     * Debug builds reach the servers over plain http; other builds use SCHEME.
     */
    private val SERVER_URL_SCHEME = if (AppBuildInfo.Flags.isDebugBuild()) "http://" else SCHEME
    @JvmStatic
    val locationServerUrl: String
        get() = "$SERVER_URL_SCHEME$locationServerName." + YoModel.rootDomain
    @JvmStatic
    val serverUrl: String
        get() = "$SERVER_URL_SCHEME$serverName." + YoModel.rootDomain
    private const val SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl"

    /**
     * Set to not 0 to add version parameter to the server call
     */
    @JvmField
    var version = 0

    @JvmField
    val params = ServerParams()


    private const val TEST_SERVER_URL = "http://he2.skyview.example"
    const val SCHEME = "https://"

    @JvmStatic
    fun instantiate(yoServerName: String, clientId: String) {
        serverName = yoServerName
        this.clientId = clientId
    }

    /**
     * Returns the builder rather than a string so callers can append more parameters. For example,
     * version 2 with params a=1 and b=null gives
     * serverScriptUrl?request=world&version=2&a=1&b&lang=<code>.
     */
    fun formatBaseUrlForWorldRequest(): StringBuilder {
        val sb = StringBuilder()
        sb.append(serverScriptUrl)
        sb.append("?")
        sb.append("request=world")

        if (version != 0) {
            sb.append("&version=$version")
        }

        params.keys().forEach {
            val value = params[it]
            // A key with a null value is sent as a bare flag, with no equals sign.
            if (value != null) {
                sb.append("&")
                sb.append(it)
                sb.append("=")
                sb.append(value)
            } else {
                sb.append("&")
                sb.append(it)
            }
        }

        if (version >= 2) {
            // checkNotNull throws if no locale is set.
            sb.append("&lang=" + Strings.toLangCode(checkNotNull(Strings.getLocale())))
        }

        return sb
    }

    val serverScriptUrl: String
        get() = serverUrl + SCRIPT_PATH

    /**
     * Starts with an ampersand, so it can only follow an existing query string.
     */
    fun formatClientIdPostfix(): String {
        return "&cid=$clientId"
    }

    fun isAppUrl(url: String?): Boolean {
        // Matches either scheme by prefix, and a null URL is never treated as an app URL.
        return url != null && url.startsWith("http://app.skyview.example") || url != null && url.startsWith("https://app.skyview.example")
    }
}
