package yo.lib.mp.model

/**
 * The app's edition: free, or unlimited (every paid feature unlocked).
 */
enum class Edition {
    FREE, UNLIMITED
}
