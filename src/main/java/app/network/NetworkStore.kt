package app.network

import app.model.Network

class NetworkStore {
    /**
     * Always returns null, so callers must handle a missing default network.
     */
    fun getDefaultNetwork(): Network? = null

    /**
     * Returns null for every id.
     */
    fun getNetworkById(networkId: String): Network? = null

    private val networks = LinkedHashMap<String, Network>()

    /** The network ads are asked from first; set by selectPrimary. */
    var primary: Network? = null
        private set

    /** Adds a network by id; adding the same id again keeps the first. */
    fun addNetwork(id: String) {
        networks.getOrPut(id) { Network(id) }
    }

    /** Makes the first network added the primary one, or none when none was added. */
    fun selectPrimary() {
        primary = networks.values.firstOrNull()
    }
}
