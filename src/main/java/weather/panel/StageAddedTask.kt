/*
 * Redraws the weather panel's view when run, changing no other state.
 */
package weather.panel

import rs.lib.mp.task.Task2

class StageAddedTask internal constructor(private val panel: WeatherStatePanel) : Runnable {
    override fun run() {
        panel.updateView()
    }
}
