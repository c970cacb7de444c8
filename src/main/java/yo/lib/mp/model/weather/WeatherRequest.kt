/*
 * Describes one weather fetch for a location: the request kind, an optional provider, flags for
 * server, HTTP and local caching, and extra server parameters. The constructor normalizes the
 * location id and rejects unresolved or empty ones, so every instance holds a usable id. A null
 * provider is resolved later through the location manager.
 */
package yo.lib.mp.model.weather

import app.core.Clock
import app.core.formatMap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

class WeatherRequest(locationId: String, requestId: String, val providerId: String?) {
    companion object {
        const val CURRENT = "current"
        const val FORECAST = "forecast"
        const val NOWCASTING = "nowcasting"
        const val PROVIDER_AERIS = "aeris"
        const val PROVIDER_DEFAULT = "default"
        const val PROVIDER_EMPTY = ""
        const val PROVIDER_FORECA = "foreca"
        const val PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting"
        const val PROVIDER_GIDROMET = "gidromet"
        const val PROVIDER_METAR = "metar"
        const val PROVIDER_METNO = "yrno"
        const val PROVIDER_NWS = "nws"
        const val PROVIDER_OWM = "owm"
        const val PROVIDER_PWS = "pws"
        const val ALL = "*"

        @JvmField
        val WEATHER_REQUESTS: List<String> = ArrayList(listOf(CURRENT, FORECAST))
    }

    var locationId: String = ""
    var requestId: String = ""
    @JvmField
    var background = false
    @JvmField
    var clientItem: String? = null
    @JvmField
    var downloadDelay: Long = 0
    var ignoreServerCache = false
    /** Set by [setIgnoreLocalCache]: a local cache that expires at once is not read. */
    @get:JvmName("ignoreLocalCacheValue")
    val ignoreLocalCache: Boolean
        get() = localCacheExpiresMs == 0L
    @JvmField
    var manual = false
    /**
     * -1 is the default; setIgnoreLocalCache(true) stores 0, which both ignoreLocalCache and
     * getIgnoreLocalCache read as "skip the local cache", and false restores -1.
     */
    var localCacheExpiresMs: Long = -1

    var ignoreHttpCache = true

    var stationId: String? = null

    /**
     * Extra parameters for the server request.
     */
    @JvmField
    var params: MutableMap<String, String> = HashMap()

init {
    Clock.current().check()

    this.locationId = LocationId.normalizeIdNotNull(locationId)
    // The home alias must be replaced by a concrete id before a request is built; the check runs
    // after normalization, so it compares against the normalized form.
    if (this.locationId == "#home") {
        throw IllegalArgumentException("locationId must be resolved")
    }

    val gnIsRemoved = LocationId.stripGn(this.locationId)
    // An id that becomes empty once stripGn has removed its prefix fails here with
    // IllegalArgumentException.
    require(gnIsRemoved != "") { "locationId is an empty string" }

    this.requestId = requestId

}

fun getIgnoreLocalCache(): Boolean {
    return localCacheExpiresMs == 0L
}

fun setIgnoreLocalCache(localCache: Boolean) {
    localCacheExpiresMs = if (localCache) 0L else -1L
}

fun resolveProviderId(): String {
    // An explicit providerId wins; otherwise the location manager picks one for this location and
    // request kind, and a null answer from it throws.
    return providerId ?: YoModel.locationManager.resolveProviderId(locationId, requestId)!!
}

override fun toString(): String {
    var result = "$locationId/$requestId/$providerId"

    stationId?.let { result += ", stationId=$it" }

    if (ignoreServerCache) result += ", ignoreServerCache=$ignoreServerCache"

    clientItem?.let { result += ", clientItem=$it" }

    val params = formatMap(params)
    // Params are appended as their own block only when formatMap gives a non-empty string;
    // otherwise the result is just the short form, for example "abc/current/null, stationId=7".
    return if (params == null || params == "") result else "$result\nparams...\n$params"
}
}
