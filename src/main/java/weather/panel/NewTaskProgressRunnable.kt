/*
 * Flags the weather panel as updating, then redraws its view.
 */
package weather.panel

import rs.lib.mp.task.Task2

class NewTaskProgressRunnable internal constructor(private val panel: WeatherStatePanel) : Runnable {
    override fun run() {
        this.panel.updating = true
        this.panel.updateView()
    }
}
