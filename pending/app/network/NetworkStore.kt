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
}
