package sensor

import app.orientation2.OrientationTracker
import app.orientation2.SensorReader
import rs.lib.mp.event.EventDispatcher

/**
 * Reads the accelerometer for the window's parallax while it is both enabled (by the options)
 * and running (while the window is started). onChange gets each sample's values (x, y, z).
 */
class AccelerometerController {
    val onChange = EventDispatcher()

    private val reader = SensorReader()

    /** The device pose (two tilt angles) that the landscape's parallax follows, tracked while wanted. */
    val presenter = OrientationTracker()
    private var enabled = false
    private var running = false

    private val readerListener: (Any?) -> Unit = { values ->
        onChange.fire(values)
    }

    init {
        reader.changeEvent.listen(readerListener)
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        update()
    }

    fun setRunning(value: Boolean) {
        if (running == value) return
        running = value
        update()
    }

    fun isEnabled(): Boolean = enabled

    fun isRunning(): Boolean = running

    private fun update() {
        // The sensor is registered only while both hold, so a stopped window draws no power.
        reader.wanted = enabled && running
        presenter.enabled = enabled
        presenter.sensorActive = enabled && running
    }

    fun dispose() {
        reader.wanted = false
        presenter.sensorActive = false
        reader.changeEvent.unlisten(readerListener)
    }
}
