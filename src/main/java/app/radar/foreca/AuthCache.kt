package app.radar.foreca

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Hands the radar tile client its authentication data, so the client uses it instead of asking
 * the server to authenticate.
 */
interface AuthCache {
    fun getAuthenticationData(): AuthenticationData?

    /** The data the client authenticates with: what [getAuthenticationData] gives. */
    fun get(): AuthenticationData? = getAuthenticationData()
}
