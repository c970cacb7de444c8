/*
 * Records the refresh flag and clears updating; when the flag is true, it restarts the panel's
 * update timer with a new delay before redrawing the view.
 */
package weather.panel

import rs.lib.mp.task.Task2

class TaskFinishRunnable internal constructor(
    private val panel: WeatherStatePanel,
    private val value: Boolean
) : Runnable {
    override fun run() {
        panel.refreshing = this.value
        panel.updating = false
        if (this.value) {
            panel.updateTimer.setDelay(if (panel.refreshing) 3000L else 1000L)
            panel.updateTimer.reset()
            panel.updateTimer.start()
        }
        panel.updateView()
    }
}
