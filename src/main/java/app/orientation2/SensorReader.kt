/*
 * Wraps the default accelerometer. Setting wanted registers or unregisters a listener, and each
 * reading is stored in values and passed to changeEvent listeners as the raw float array. The
 * SensorManager and sensor are looked up from ActivityProvider's context on the first
 * updateRegistration call.
 */
package app.orientation2

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.core.ActivityProvider
import rs.lib.mp.event.EventDispatcher

class SensorReader {
    var values: FloatArray? = null
    val changeEvent = EventDispatcher()
    var wanted: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateRegistration()
        }
    private var sensor: Sensor? = null
    private var sensorManager: SensorManager? = null
    /**
     * Records whether the listener is actually registered, so updateRegistration only acts when
     * wanted differs from it.
     */
    private var registered: Boolean = false
    var sampleRate: Int = SensorManager.SENSOR_DELAY_UI
        set(value) {
            if (field == value) return
            field = value
            updateRegistration()
        }

    private val listener: SensorEventListener = object: SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }

        override fun onSensorChanged(event: SensorEvent) {
            // The same array that is stored here is handed to listeners, so a listener that
            // modifies it also modifies values.
            values = event.values
            changeEvent.fire(values)
        }
    }

    private fun updateRegistration() {
        var sm = this.sensorManager
        if (sm == null) {
            sm = ActivityProvider.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            this.sensorManager = sm
            this.sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        }
        if(wanted==registered) return
        if (wanted==false) {
            sm.unregisterListener(this.listener, this.sensor)
            this.registered = false
            return
        }
        sm.registerListener(this.listener, this.sensor, this.sampleRate)
        this.registered = true
    }

}
