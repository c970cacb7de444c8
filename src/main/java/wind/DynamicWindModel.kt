/*
 * Turns the landscape's weather wind into a fluctuating wind value. When a context is set, or a
 * full or weather delta arrives, it feeds a base speed, range and curve into a WindInterpolator.
 * Each interpolator change is forwarded as a null dispatch on changed. setRunning toggles the
 * interpolator's timer, and dispose detaches both listeners.
 */
package wind

import app.log3.AppLog
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventDispatcher
import kotlin.math.abs

class DynamicWindModel {
    private var landscapeContext: LandscapeContext? = null
    val changed = EventDispatcher()
    private val windModel = WindInterpolator()

    init {
        windModel.setRate(5f)
        windModel.changed.add(::onWindGeneratorChange)
    }

    private fun onLandscapeContextChange(e: DeltaEvent) {
        if (landscapeContext == null) {
            return
        }
        val delta = e.delta as LandscapeDelta
        // Only full reloads or weather deltas recompute the wind; other landscape changes leave it
        // as it is.
        if (delta.all || delta.weather) {
            updateWind()
        }
    }

    private fun onWindGeneratorChange(value: Any?) {
        changed.dispatch(null)
    }

    private fun updateWind() {
        val context = landscapeContext ?: return

        // A NaN wind speed is treated as calm, and a NaN gust speed as no gust.
        var baseSpeed = context.windSpeed
        if (baseSpeed.isNaN()) {
            baseSpeed = 0f
        }
        var gust = 0f
        val gustsSpeed = context.momentModel.weather.wind.gustsSpeed.value
        if (!gustsSpeed.isNaN()) {
            gust = gustsSpeed
        }
        val baseAbs = abs(baseSpeed)
        // Stronger gusts widen the fluctuation range towards their average with the base speed
        val maxSpeed = (if (abs(gust) > baseAbs) (abs(gust) + baseAbs) / 2f else baseAbs) * 0.2f

        val speed = abs(baseSpeed / 1f)
        // The initial speed is 0 and the acceleration is |base|, so the offset grows as
        // |base|·t²/2; with base 4, the value covers 2 units in the first second.
        val curve = WindInterpolator.QuadraticSpeedCurve(0 * speed, speed)

        windModel.setRange(maxSpeed)
        windModel.setCurve(curve)
        windModel.setValue(baseSpeed)
    }

    fun dispose() {
        windModel.changed.remove(::onWindGeneratorChange)
        windModel.dispose()
        landscapeContext?.changeEvent?.remove(::onLandscapeContextChange)
        landscapeContext = null
    }

    fun getValue(): Float =
        windModel.getValue()

    /** The wind speed now ([getValue]). */
    fun currentWind(): Float = getValue()

    /** [changed] under the name the swaying parts listen to. */
    val changeSignal: EventDispatcher
        get() = changed

    /**
     * Only a change from null to a context, or from a context to null, takes effect; swapping one
     * non-null context for another is logged and ignored, so callers must pass null first.
     */
    fun setContext(context: LandscapeContext?) {
        val current = landscapeContext
        if (current != null && context != null) {
            AppLog.log("DynamicWindModel, context is already set")
            return
        } else if (current == context) {
            return
        }

        landscapeContext?.changeEvent?.remove(::onLandscapeContextChange)
        landscapeContext = context
        landscapeContext?.changeEvent?.add(::onLandscapeContextChange)

        if (context == null) {
            return
        }
        updateWind()
    }

    fun setRunning(running: Boolean) {
        windModel.setEnabled(running)
    }
}
