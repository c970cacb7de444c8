/*
 * Creates the Host timer on the first call and attaches one listener that runs the files purge on
 * each tick. Every call then resets and starts the timer. Later calls reuse the stored timer, so
 * no second listener is added.
 */
package app.startup

import rs.lib.mp.event.ObjectEventListener
import app.time.Timer

internal object UpdateTimerStarter : () -> Unit {
    override fun invoke() {
        var timer = Host.timer
        if (timer == null) {
            timer = Timer(20000L, 1)
            Host.timer = timer
            timer.onTick.add(object : ObjectEventListener<Timer> {
                override fun onEvent(value: Timer) {
                    Host.filesPurgeController.onPurgeTime()
                }
            })
        }

        timer.reset()
        timer.start()
    }
}
