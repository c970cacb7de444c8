package app.ads

/**
 * Starts the advertising networks once, when the host sets up advertising for the free edition.
 * No ad network is part of this build, so starting them loads nothing; [isInitialized] tells
 * whether the start was asked for.
 */
object AdsInitializer {
    @JvmStatic
    var isInitialized = false
        private set

    @JvmStatic
    fun init() {
        if (isInitialized) return
        isInitialized = true
    }
}
