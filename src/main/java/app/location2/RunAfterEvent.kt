/*
 * Ignores the payload and has the controller wait for the landscape, passing the runnable along.
 */
package app.location2

import rs.lib.mp.event.ObjectEventListener

class RunAfterEvent internal constructor(private val controller: WeatherShotController, private val runnable: Runnable?) : ObjectEventListener<Any?> {
    override fun onEvent(e: Any?) {
        controller.waitForLandscape(runnable)
    }
}
