package v4

/**
 * The build's advertising profile. A pro build carries no advertising and no ongoing
 * notification; this build is not one.
 */
object AdManager {
    @JvmStatic
    var isPro: Boolean = false
}
