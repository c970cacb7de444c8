/*
 * Keeps the radar service state: a lazily built base URL, plus authentication data and
 * capabilities that carry timestamps and are checked for age when read. load starts only one
 * CapabilitiesLoadTask at a time, against baseUrl and with two Base64-decoded remote config ids.
 * The task's finish callback clears the pending task and then stores whichever non-null parts of
 * the result came back. Most reads and writes of this state assert that they run on the Clock
 * thread controller's thread. Companion helpers pick icon and label ids and decide radar
 * availability from a LocationInfo.
 */
package yo.lib.mp.model.radar

import app.flags.AppBuildInfo
import app.core.Clock
import app.core.Log2 as Log
import i18n.Strings
import rs.lib.mp.task.Task2
import app.download.UriUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions

class YoRadar {


    var authenticationData: AuthenticationData? = null
        set(value) {
            Clock.getThreadController().assertThread()
            field = value
        }
    private var capabilities: Capabilities? = null
    /**
     * Remote config gives the value in minutes, so 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
     */
    val capabilitiesExpiredTimeoutMs: Long
        get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60 * 1000

    val isLoading: Boolean
        get() {
            Clock.getThreadController().assertThread()
            return loadTask != null
        }

    /**
     * A null result changes nothing. Each part overwrites the stored value only when it is
     * present, so a partial result keeps the older copy of the other part.
     */
    private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
        val result = task.result ?: return

        val authenticationData = result.authenticationData
        if (authenticationData != null) {
            this.authenticationData = authenticationData
        }

        val capabilities = result.capabilities
        if (capabilities != null) {
            setCapabilities(capabilities)
        }
    }

    /**
     * Computed once, on first read. The order is the debug mapServerUrl, then http to a debug
     * server name under rootDomain, then the remote config radar URL, which must be non-null or
     * checkNotNull throws. The check also requires any model load task to have finished.
     */
    val baseUrl: String by lazy {
        check(YoModel.loadTask?.isFinished ?: true)
        val debug = DebugOptions
        var result: String? = debug.mapServerUrl
        if (result == null) {
            val serverName = debug.mapServerName
            if (serverName != null) {
                result = "http://$serverName." + YoModel.rootDomain
            }
        }
        if (result == null) {
            result = checkNotNull(YoModel.remoteConfig.forecaRadarBaseUrl)
        }
        if (AppBuildInfo.Flags.isDebugBuild()) {
            result = result.replace("https://", "http://")
        }
        result
    }

    private fun setCapabilities(capabilities: Capabilities) {
        Clock.getThreadController().assertThread()
        Log.info(LOG_TAG, "capabilities updated")
        this.capabilities = capabilities
    }

    /**
     * Returns the cached value only while now - timestamp is below capabilitiesExpiredTimeoutMs,
     * and otherwise null. The stored value itself is not cleared.
     */
    fun getCapabilities(): Capabilities? {
        Clock.getThreadController().assertThread()
        val capabilities = this.capabilities
        if (capabilities == null) return null
        val now = Clock.now()
        val isExpired = now - capabilities.timestamp < capabilitiesExpiredTimeoutMs
        return if (isExpired) capabilities else null
    }

    fun isAuthenticationDatValid(): Boolean {
        val authenticationData = authenticationData ?: return false
        val now = Clock.now()
        // expiresIn is multiplied by 1000 before the comparison, so expiresIn 3600 keeps the data
        // valid while its age is below 3,600,000.
        return now - authenticationData.timestamp < authenticationData.expiresIn * 1000
    }

    private var loadTask: CapabilitiesLoadTask? = null

    fun load(): CapabilitiesLoadTask {
        Clock.getThreadController().assertThread()
        // A running load is shared, so repeated calls return the same task instead of starting
        // another.
        loadTask?.let { return it }
        // A missing or undecodable config value becomes an empty id.
        val networId = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: ""
        val constentProviderId = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""

        val task = CapabilitiesLoadTask(baseUrl, networId, constentProviderId)
        loadTask = task

        // loadTask is cleared before the result is handled, so isLoading is already false inside
        // the handler and a new load can start from there.
        task.onFinishCallbackFun = {
            loadTask = null
            handleLoadTaskFinished(task)
        }
        task.start()

        return task
    }


    companion object {
        const val LOG_TAG = "YoRadar"

        fun findRadarIconId(locationInfo: LocationInfo): String {
            return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
        }

        fun findRadarLabel(locationInfo: LocationInfo): String {
            val mapLabel = Strings.translate("Map")
            return if (isRadarAwareLocation(locationInfo)) Strings.translate("Radar") else mapLabel
        }

        /**
         * Uses the non-short-circuit or, so the remote config flag is read even for US locations.
         */
        fun isRadarAvailable(locationInfo: LocationInfo) =
            locationInfo.isUsa or YoModel.remoteConfig.getBoolean("foreca_radar_enabled")

        /**
         * Returns null when the input is not valid Base64 or when decoding throws.
         */
        fun parseConfigString(input: String): String? {
            return try {
                val bytes = UriUtils.decodeBase64(input) ?: return null
                return bytes.decodeToString()
            } catch (e: Exception) {
                null
            }
        }


        private fun isRadarAwareLocation(info: LocationInfo) =
            info.isUsa || LocationConstants.isForecaRadarCountry(info.countryId)


        // The xor result is computed but never stored back into the array
        private fun xorBytes(data: ByteArray) {
            val keyString = "Add your photo to Skyview!"
            val keyLength = keyString.length
            for (i in 0 until data.size) {
                data[i].toInt() xor keyString[i % keyLength].code
            }
        }
    }
}
