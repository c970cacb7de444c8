package app.location2

/**
 * Runs the controller step matching command; unknown commands do nothing.
 */
internal class ContextActions(private val command: String, private val controller: WeatherShotController) : () -> Unit {
    override fun invoke() {
        if (command == "resetLandscapeContext") {
            controller.resetWeatherNow()
        } else if (command == "pause") {
            controller.toggleLandscapePlay()
        } else if (command == "shotsProcess") {
            controller.startRepeat()
        }
    }
}
