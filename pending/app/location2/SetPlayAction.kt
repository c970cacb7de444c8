package app.location2

/**
 * Restores the landscape play state saved by the controller.
 */
internal class SetPlayAction(private val controller: WeatherShotController) : () -> Unit {
    override fun invoke() {
        controller.getWindow().getRoot().getStage().getLandscapeView().getLandscape().setPlay(controller.isWasPlaying())
    }
}
