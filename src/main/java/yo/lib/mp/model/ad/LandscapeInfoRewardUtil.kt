/*
 * Gives a landscape a rewarded trial and saves it: a long trial sets a counter of 3 with a zero
 * timestamp, and a short one sets a counter of 1 with a backdated timestamp.
 */
package yo.lib.mp.model.ad

import app.core.Clock
import app.core.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {

    fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, isLongTrial: Boolean) {
        landscapeInfo.isRewardedTrial = true
        if (isLongTrial) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0L
        } else {
            landscapeInfo.trialDaysCounter = 1
            // The timestamp is 24 hours minus 5 minutes ago, which is 23h55m. Debug builds
            // overwrite it with 23h59m ago.
            landscapeInfo.trialTimestamp = Clock.currentTimeMillis() - 24 * 60 * 60 * 1000 + 5 * 60 * 1000
            if (DebugFlags.isDebug) {
                landscapeInfo.trialTimestamp = Clock.currentTimeMillis() - 24 * 60 * 60 * 1000 + 1 * 60 * 1000
            }
        }
        landscapeInfo.apply()
    }
}
