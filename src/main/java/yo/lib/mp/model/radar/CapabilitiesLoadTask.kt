/*
 * A composite task that first gets a bearer token and then the radar capabilities, leaving both in
 * result. The token comes from the model when it is still valid, and capabilities come from the
 * model while they are younger than capabilitiesExpiredTimeoutMs. Each network step runs as a
 * child task added to this composite, and its finish handler starts the next step. Any network
 * error, empty body or unparsable reply ends the chain quietly, so callers must check result and
 * its capabilities for null.
 */
package yo.lib.mp.model.radar

import app.flags.AppBuildInfo

import app.download.JsonPostTask
import app.download.TaskFactory
import app.download.TextTask

import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask

import app.core.Clock
import app.core.Log2

import yo.lib.mp.model.YoModel

class CapabilitiesLoadTask(private val baseUrl: String, private val user: String, private val password: String) :
    CompositeTask() {
    /**
     * Created as soon as a token is available; capabilities are filled in later on the same
     * object.
     */
    var result: CapabilitiesLoadTaskResult? = null
        private set

    /**
     * The cached branch must create result before requestCapabilitiesIfNeeded, because
     * requestCapabilities reads the header from it, and checkNotNull throws if the cached data has
     * no authHeaderValue.
     */
    override fun doInit() {
        if (YoModel.radar.isAuthenticationDatValid()) {
            Log2.log("YoRadar", "using cached token ...")
            result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, null)
            requestCapabilitiesIfNeeded()
        } else {
            requestAuthToken()
        }
    }

    private fun requestAuthToken() {
        Log2.log("YoRadar", "requestAuthToken")
        val url = RadarServer.buildAuthUrl(baseUrl, user, password)
        val testSubpath = "hlep"
        var authHref = url

        val flags = AppBuildInfo.Flags
        if (flags.isAndroid() && android.os.Build.VERSION.SDK_INT < 21) {
            authHref = "http://radar.weather.example/authorize/$testSubpath"
        }
        // The POST body is empty, and the JSON reply is read in handleAuthTaskFinish.
        val task = TaskFactory.createJsonPost(authHref, "")
        task.onFinishSignal.add<Any?> {
            handleAuthTaskFinish(task)
        }
        add(task)
    }

    private fun requestCapabilities() {
        Log2.log("YoRadar", "requestCapabilities")
        val uri = RadarServer.buildCapabilitiesUrl(baseUrl)
        val task = TaskFactory.createTextTask(uri)
        // The value is "Bearer " plus the access token, set in handleAuthTaskFinish; checkNotNull
        // throws IllegalStateException if it is absent.
        task.headers = mapOf("Authorization" to checkNotNull(result?.authenticationData?.authHeaderValue))
        task.onFinishSignal.addOnce<Any?> {
            handleCapsTaskFinish(task)
        }
        add(task)
    }

    private fun handleAuthTaskFinish(task: JsonPostTask) {
        val ioError = task.error
        val json = task.response
        val jsonIsEmpty = json == null || json.isEmpty()
        Log2.log("YoRadar", "handleAuthTaskFinish error=$ioError, response empty=$jsonIsEmpty")
        if (ioError != null) {
            return
        }
        if (json == null || json.isEmpty()) {
            return
        }
        val jsonData = JsonUtils.parseJson(json)
        val authenticationData = AuthenticationData.parseJson(jsonData)
        // An empty access token is rejected just like a failed parse, which leaves result unset.
        if (authenticationData == null || authenticationData.accessToken.isNullOrEmpty()) {
            Log2.log("YoRadar", "auth token missing")
            return
        }
        // parseJson does not set timestamp or the header, so they are set here; the header is what
        // requestCapabilities sends.
        authenticationData.timestamp = Clock.currentTimeMillis()
        authenticationData.authHeaderValue = "Bearer " + authenticationData.accessToken
        result = CapabilitiesLoadTaskResult(authenticationData, null)
        requestCapabilitiesIfNeeded()
    }

    private fun requestCapabilitiesIfNeeded() {
        val cachedCapabilities = YoModel.radar.getCapabilities()
        // Cached capabilities are reused while younger than the timeout. For example, data fetched
        // 60000 ms ago with a 300000 ms timeout makes no request.
        if (cachedCapabilities != null && (Clock.currentTimeMillis() - cachedCapabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs)) {
            // the cache is still good
            Log2.log("YoRadar", "using cached capabilities ...")
            result?.capabilities = cachedCapabilities
            return
        }
        requestCapabilities()
    }

    private fun handleCapsTaskFinish(task: TextTask) {
        val ioError = task.error
        val json = task.text
        val isJsonEmpty = json.isNullOrEmpty()
        Log2.log("YoRadar", "handleCapsTaskFinish error=$ioError, response empty=$isJsonEmpty")
        if (task.error != null) {
            return
        }
        if (task.text.isNullOrEmpty()) {
            Log2.log("YoRadar", "handleCapsTaskFinish response null or empty")
            return
        }
        val jsonData = JsonUtils.parseJson(task.text!!)
        val capabilitiesData = CapabilitiesData.parseJson(jsonData)
        if (capabilitiesData == null) {
            Log2.log("YoRadar", "handleCapsTaskFinish invalid json")
            return
        }
        // A local copy lets the mutable property be smart-cast.
        val result = result
        if (result != null) {
            result.capabilities = Capabilities(capabilitiesData, Clock.currentTimeMillis())

        }
    }
}
