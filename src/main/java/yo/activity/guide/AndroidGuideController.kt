package yo.activity.guide

/**
 * A part of the screen that shows guide steps to the user; the step tells whether it shows again
 * after it was seen and whether the user may skip it.
 */
interface AndroidGuideController {
    fun showGuide(step: GuideStep)
}
