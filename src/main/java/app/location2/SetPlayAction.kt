/*
 * Restores the landscape's play state to what the controller saved.
 */
package app.location2

internal class SetPlayAction(private val controller: WeatherShotController) : () -> Unit {
    override fun invoke() {
        controller.window.glView.screen.landscape.isPlay = controller.wasPlaying
    }
}
