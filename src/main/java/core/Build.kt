package core

/**
 * Switches of the build: a release build has all of them off. Developers turn them on in a debug
 * session before the window starts.
 */
object Build {
    /** Debug behaviour: short prompt timeouts and the like. */
    @JvmField
    var DEBUG = false

    /** Automated test runs: no sensors, no globe start-up animation. */
    @JvmField
    var TEST_MODE = false

    /** Shows the globe debug view at start-up. */
    @JvmField
    var DEBUG_GLOBE = false
}
