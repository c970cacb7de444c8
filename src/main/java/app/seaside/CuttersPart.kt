/*
 * Spawns Cutter parts on the parent Sea and retires them when their motion ends. On attach, it
 * places two cutters at random positions if the temperature is known and not below zero. It then
 * schedules a one-shot timer for 5 to 30 seconds. Each timer event spawns one cutter at its
 * starting edge and schedules the next. Visibility changes toggle the timer and reschedule, and
 * the "w" command spawns a cutter at once.
 */
package app.seaside

import app.random.RandomUtils
import landscape2.LandscapePart
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import app.time.Timer

class CuttersPart : LandscapePart() {
    companion object

    private val timer = Timer(1000, 1)

    val sea: Sea
        get() = parent as Sea

    private fun spawnCutter(variant: Int = -1): Cutter? {
        val variant2 = if (variant == -1) pickCutterVariant() else variant
        val cutter = Cutter(variant2)
        addChild2(cutter)
        // A cutter whose createDob found no sprite has no dob, so it is removed and callers get
        // null.
        if (cutter.dob == null) {
            removeChild2(cutter)
            return null
        }
        return cutter
    }

    private fun spawnCutters() {
        val temp = context2.weatherModel.temperature.value
        if (temp.isNaN() || temp < 0) {
            return
        }
        for (i in 0 until 2) {
            spawnCutter(-1)?.startMotion(random = true)
        }
    }

    // Variant 2 in 20% of cases, variant 1 in 10%, otherwise variant 0
    private fun pickCutterVariant(): Int {
        val value = RandomSource.nextFloat()
        return if (value < 0.2) 2
        else if (value < 0.3) 1
        else 0
    }

    private fun scheduleSpawn() {
        // Resetting first means an inactive state leaves no spawn pending.
        timer.reset()
        val temperature = context2.weatherModel.temperature.value
        // Needs a temperature strictly above zero; NaN also fails this test, so no spawn is
        // scheduled.
        val active = isPlaying() && temperature > 0
        if (!active) {
            return
        }
        val delay = RandomUtils.randomFloatInRange(5f, 30f)
        // For example, a delay of 12.5 seconds becomes 12500 milliseconds.
        timer.setDelay((delay * 1000).toLong())
        timer.start()
        if (isPlaying()) {
            timer.resume()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        timer.setActive(value)
        scheduleSpawn()
    }

    override fun matches(s: String): Boolean {
        if (s == "w") {
            spawnCutter()?.startMotion()
            return true
        }
        return false
    }

    fun retireCutter(p: Cutter) {
        p.dispose3()
    }

    override fun onAttachSetup() {
        spawnCutters()
        scheduleSpawn()
        timer.tickEvent.addListener(timerListener)
    }

    override fun onDetach() {
        removeAllChildren()
        timer.tickEvent.removeListener(timerListener)
        timer.reset()
    }

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // A timer event after detaching is treated as an error and throws.
            if (!attached) throw IllegalStateException("not attached")
            val cutter = spawnCutter()
            cutter?.startMotion()
            scheduleSpawn()
        }
    }

}
