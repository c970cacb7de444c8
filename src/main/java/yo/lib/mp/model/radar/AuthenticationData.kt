/*
 * Holds a bearer token parsed from an authorization reply; parseJson fills the token fields, while
 * timestamp and authHeaderValue are set later by the caller.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement

import rs.lib.mp.json.JsonUtils

class AuthenticationData {
    var tokenType: String? = null
    @JvmField
    var expiresIn: Int = 0
    @JvmField
    var timestamp: Long = 0
    @JvmField
    var accessToken: String? = null
    @JvmField
    var authHeaderValue: String? = null

    companion object {
        fun parseJson(json: JsonElement): AuthenticationData? {
            // A missing token_type or access_token makes the parse return null, whereas a missing
            // expires_in falls back to 0.
            val tokenType = JsonUtils.getString(json, "token_type") ?: return null
            val expiresIn = JsonUtils.getIntOrDefault(json, "expires_in", 0)
            val accessToken = JsonUtils.getString(json, "access_token") ?: return null
            return AuthenticationData().also {
                it.tokenType = tokenType
                it.expiresIn = expiresIn
                it.accessToken = accessToken
            }
        }
    }
}
