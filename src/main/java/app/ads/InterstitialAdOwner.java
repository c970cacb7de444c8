/*
 * Abstract interstitial owner that passes null to its parent constructor and leaves showing the ad
 * over an activity to subclasses.
 */
package app.ads;

import android.app.Activity;

import yo.lib.mp.model.ad.InterstitialOwner;

public abstract class InterstitialAdOwner extends InterstitialOwner {
    protected InterstitialAdOwner() {
        super(null);
    }

    public abstract void show(Activity parentActivity);
}
