package yo.activity.guide

/** One guide step for [controller] to show, with how it may be shown. */
class GuideStep(val controller: AndroidGuideController) {
    /** Shows the step even when it was already seen. */
    var forceShow = false

    /** The step may be shown again after it was completed. */
    var isRepeatable = false

    /** The user may skip the step. */
    var isSkippable = false
}
