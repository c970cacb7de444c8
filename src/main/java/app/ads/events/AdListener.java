/*
 * Each ad lifecycle callback does nothing by default, so subclasses override only the events they
 * care about.
 */
package app.ads.events;

abstract public class AdListener {
    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode, String internalMessage) {
    }
}
