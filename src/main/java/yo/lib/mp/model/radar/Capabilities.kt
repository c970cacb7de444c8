/*
 * Pairs parsed capabilities with the clock time they were fetched, used for cache expiry.
 */
package yo.lib.mp.model.radar

data class Capabilities(val capabilitiesData: CapabilitiesData, val timestamp: Long)
