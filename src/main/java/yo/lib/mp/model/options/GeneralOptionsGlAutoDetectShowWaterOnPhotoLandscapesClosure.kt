package yo.lib.mp.model.options

/**
 * Changes [GeneralOptions.toShowWaterInPhotoLandscapesAuto] to **false** in the case of it is **true**
 * while high graphics are not supported.
 */
internal class GeneralOptionsGlAutoDetectShowWaterOnPhotoLandscapesClosure(
    private val isSupportingHighGraphics: Boolean
) : () -> Unit {

    /**
     * Only ever turns the auto flag off, never on. It changes it only when it is true and high
     * graphics are unsupported, so calling it again has no further effect.
     */
    override fun invoke() {
        GeneralOptions.apply {
            if (toShowWaterInPhotoLandscapesAuto && !isSupportingHighGraphics) {
                toShowWaterInPhotoLandscapesAuto = false
            }
        }
    }
}
