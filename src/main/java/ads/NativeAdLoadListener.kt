package ads

/**
 * Receives the native ad that a loader has loaded.
 */
interface NativeAdLoadListener {
    fun onNativeAdLoaded(nativeAd: NativeAd)
}
