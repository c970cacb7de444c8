/*
 * Stores the given online flag on the panel, then redraws it.
 */
package weather.panel

internal class RefreshTask(private val panel: WeatherStatePanel, private val online: Boolean) : () -> Unit {
    override fun invoke() {
        panel.online = this.online
        panel.updateView()
    }
}
