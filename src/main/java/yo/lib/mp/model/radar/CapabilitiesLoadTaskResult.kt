/*
 * Mutable holder for the token and the capabilities, either of which may stay null.
 */
package yo.lib.mp.model.radar

data class CapabilitiesLoadTaskResult(var authenticationData: AuthenticationData?, var capabilities: Capabilities?)
