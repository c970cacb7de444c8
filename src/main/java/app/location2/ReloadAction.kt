/*
 * When invoked, advances the controller to its next shot.
 */
package app.location2

internal class ReloadAction(private val controller: WeatherShotController) : () -> Unit {
    override fun invoke() {
        controller.nextShot()
    }
}
