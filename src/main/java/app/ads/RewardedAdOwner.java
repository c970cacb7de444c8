/*
 * Abstract rewarded-video owner that passes null to its parent constructor and leaves showing the
 * ad over an activity to subclasses.
 */
package app.ads;

import android.app.Activity;

import yo.lib.mp.model.ad.RewardedVideoOwner;

public abstract class RewardedAdOwner extends RewardedVideoOwner {
    protected RewardedAdOwner() {
        super(null);
    }

    public abstract void show(Activity parentActivity);
}
