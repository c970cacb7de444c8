/*
 * Removes itself from the landscape's dataChanged on the first event, so the load-then-run call
 * fires once per registration.
 */
package app.location2

import landscape2.Landscape
import rs.lib.mp.event.EventListener

class RunOnceEvent internal constructor(private val landscape: Landscape, private val controller: WeatherShotController, private val runnable: Runnable?) : EventListener {
    override fun onEvent() {
        landscape.dataChanged.remove(this)
        controller.loadLandscapeThen(runnable)
    }
}
