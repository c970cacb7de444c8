package weather.panel

import rs.lib.mp.task.Task2

/**
 * Marks the panel as updating, then redraws the view.
 */
class NewTaskProgressRunnable internal constructor(private val panel: WeatherStatePanel) : Task2 {
    override fun run() {
        this.panel.setUpdating(true)
        this.panel.updateView()
    }
}
