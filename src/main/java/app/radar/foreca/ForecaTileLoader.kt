/*
 * Fetches radar tiles from a ForecaWebClient with a bearer token, signing in first when needed.
 * fetchTile checks the token held in YoModel.radar, and if that check fails it calls the
 * synchronized ensureAuthenticated, which wraps authenticate and turns its exceptions into false.
 * authenticate stores fresh AuthenticationData both here and in YoModel.radar. fetchTile then
 * reads the header from the model. Each sign-in and each tile request is reported to Analytics.
 */
package app.radar.foreca

import app.config.Credentials
import app.telemetry.Analytics
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import kotlinx.serialization.SerializationException
import app.log3.AppLog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

class ForecaTileLoader(
    private val webClient: ForecaWebClient,
) {
    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        val auth = authData ?: return false
        // The millisecond difference from Clock.now() is divided by 1000 to compare with
        // expiresIn: a token stamped 4,000,000 ms ago with expiresIn 3600 is 4000 s old and no
        // longer valid.
        val elapsedSeconds = (Clock.now() - auth.timestamp) / 1000
        val isValid: Boolean = elapsedSeconds < auth.expiresIn
        return isValid
    }

    private fun authenticate(): Boolean {
        if (authData != null && isAuthValid()) return true
        // Drops the expired token so that a failed sign-in leaves nothing stale behind.
        authData = null
        val ws = webClient
        val credentials = Credentials
        val loginValue = credentials.getLogin()
        // Missing credentials throw here, and ensureAuthenticated turns that into false.
        val login = loginValue ?: throw IllegalStateException("Required value was null.")
        val passwordValue = credentials.getPassword()
        val password = passwordValue ?: throw IllegalStateException("Required value was null.")
        val data = ws.authenticate(login, password)
        trackAction("auth")
        AppLog.w(TAG, "authenticate: success=${data != null}")
        if (data != null) {
            // Stamps the receive time that isAuthValid measures from and builds the header that
            // fetchTile sends.
            data.timestamp = Clock.now()
            data.authHeaderValue = "Bearer ${data.accessToken}"
            authData = data
            YoModel.radar.authenticationData = data
            return true
        }
        return false
    }

    private fun trackAction(action: String) {
        Analytics.logEvent("radar_foreca", mapOf("action" to action))
    }

    fun fetchTile(x: Int, y: Int, z: Int, tileId: Int, time: String): ByteArray? {
        val radar = YoModel.radar
        if (!radar.isAuthenticationDatValid()) {
            if (!ensureAuthenticated()) {
                return null
            }
        }
        val authData = radar.authenticationData
        if (authData == null) {
            return null
        }
        val authHeaderValue = authData.authHeaderValue
        if (authHeaderValue == null) {
            return null
        }
        // Errors become null, while the empty array that getTile returns for HTTP 400 passes
        // through unchanged.
        return try {
            val tileResult = webClient.getTile(z, x, y, time, tileId, authHeaderValue)
            trackAction("tile")
            tileResult
        } catch (e: Exception) {
            Log2.error(e)
            null
        }
    }

    @Synchronized
    fun ensureAuthenticated(): Boolean {
        try {
            return authenticate()
        } catch (e: SerializationException) {
            // A malformed sign-in response throws in debug builds and is only logged otherwise.
            if (DebugFlags.enabled) {
                throw IllegalStateException(e)
            }
            Log2.error(e)
        } catch (e: Exception) {
            Log2.error(e)
        }
        return false
    }

    companion object {
        private const val TAG = "YoRadar::ForecaWebClient"
    }
}
