package yo.lib.mp.model

/**
 * The kind of build that runs: [RELEASE] is true in a release build, false in a development one.
 * The host sets it at start-up, before it derives the debug and beta modes from it.
 */
object Version {
    @JvmField
    var RELEASE = false
}
