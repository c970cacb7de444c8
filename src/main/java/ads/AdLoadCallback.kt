package ads

/**
 * Told how the load of a rewarded ad ended.
 */
interface AdLoadCallback {
    /**
     * [errorCode] is the network's: 0 internal error, 2 network error, 3 no fill.
     */
    fun onRewardedAdFailedToLoad(errorCode: Int)

    fun onRewardedAdLoaded()
}
