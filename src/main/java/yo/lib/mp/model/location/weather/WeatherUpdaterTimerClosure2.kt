/*
 * Returns a newly constructed Timer(1000L) on each call, serving as a Timer factory.
 */
package yo.lib.mp.model.location.weather

import app.time.Timer

internal object WeatherUpdaterTimerClosure2: Function0<Timer> {
    override operator fun invoke(): Timer {
        return Timer(1000L)
    }
}
