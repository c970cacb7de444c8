package ads

/**
 * A loaded rewarded video ad, held by its owner until it is shown.
 */
interface RewardedAd
