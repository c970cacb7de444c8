/*
 * Maps a command string to one controller call when invoked; any other command does nothing.
 */
package app.location2

internal class ContextActions(private val command: String, private val controller: WeatherShotController) : () -> Unit {
    override fun invoke() {
        if (command == "resetLandscapeContext") {
            controller.resetWeatherState()
        } else if (command == "pause") {
            controller.togglePlay()
        } else if (command == "shotsProcess") {
            controller.startRepeat()
        }
    }
}
