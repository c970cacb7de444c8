package yo.lib.mp.model.ad

/**
 * How a rewarded video offer ended. Ids: 1 the video gave its reward, 2 the video was closed
 * without it, 3 the interstitial fallback was shown and closed, 4 no ad was loaded, 5 the offer was
 * skipped, 6 the dialog was cancelled.
 */
class RewardedVideoResult(val id: Int) {
    /**
     * True when the user sat through an ad: the rewarded video or the interstitial fallback.
     */
    fun wasAdWatched(): Boolean {
        return id == 1 || id == 3
    }

    override fun toString(): String {
        return "RewardedVideoResult(id=$id)"
    }
}
