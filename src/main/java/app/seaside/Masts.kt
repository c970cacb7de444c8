/*
 * Sways every child of the masts container on a sine wave whose size follows the wind.
 * onAttachSetup wraps each child in a Mast with its rest y, a random phase and a slightly varied
 * step. It then applies the wind and registers the timer listener. Weather updates recompute
 * amplitude, tint and timer state, while light-only updates just retint. The timer runs only while
 * the part is playing and the wind speed's magnitude exceeds 2.
 */
package app.seaside

import app.core.DebugFlags
import landscape.LandscapeDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import app.time.Timer
import kotlin.math.PI
import kotlin.math.sin

class Masts : LandscapePart("masts_mc") {
    private var masts = emptyArray<Mast>()

    private val timer = Timer(33)

    // Two degrees in radians
    private val maxAngle = (PI / 180 * 2).toFloat()

    private fun updateMasts() {
        // Half the wind's magnitude, used as degrees in the tick: wind -6 gives an amplitude of 3.
        val amplitude = Math.abs(context2.windSpeed) / 2
        for (mast in masts) {
            mast.amplitude = amplitude
        }
        updateMastSway()
        updateTimerState()
    }

    private fun updateMastSway() {
        // One shared scratch vector is filled once by renderLayer, then copied onto every mast.
        val colorTransform = PixiStage.current().scratchVectorA
        context2.renderLayer(colorTransform, Sea.steepHeights[0])
        for (mast in masts) {
            DisplayUtil.setColorTransform3(mast.sprite, colorTransform)
        }
    }

    private fun updateTimerState() {
        val windSpeed = context2.windSpeed
        val active = isPlaying() && Math.abs(windSpeed) > 2
        timer.setActive(active)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.weather == true) {
            updateMasts()
        } else if (delta.light == true) {
            updateMastSway()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        updateTimerState()
    }

    override fun onAttachSetup() {
        val children = container.children.size
        val nextMasts = ArrayList<Mast>()
        for (i in 0 until children) {
            val sprite = container.getChildAt(i)
            val mast = Mast(sprite)
            nextMasts.add(mast)
            mast.baseY = sprite.y
            // Random phases keep the masts from swaying in step.
            mast.phase = (RandomSource.nextFloat() * PI * 2).toFloat()
            // extra lies in 0 to 0.25, so step runs from maxAngle to 1.25 times maxAngle.
            val extra = RandomSource.nextFloat() / 4
            mast.step = maxAngle * (1 + extra)
        }

        this.masts = nextMasts.toTypedArray()
        updateMasts()

        timer.tickEvent.addListener(tickListener)
    }

    override fun onDetach() {
        // With an empty array, any further timer event updates nothing.
        this.masts = emptyArray()
        timer.tickEvent.removeListener(tickListener)
    }

    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val count = masts.size
            for (i in 0 until count) {
                val mast = masts[i]
                // Phase grows by step divided by the frame rate and wraps to 0 once past two pi.
                mast.phase += mast.step / DebugFlags.frameRate
                if (mast.phase > PI * 2) {
                    mast.phase = 0f
                }
                val sprite = mast.sprite
                // Amplitude in degrees becomes radians: amplitude 3 at a sine of 1 gives about
                // 0.052, and y bobs 2 units around baseY.
                sprite.rotation = (mast.amplitude * sin(mast.phase.toDouble()) / 180 * PI).toFloat()
                sprite.y = (mast.baseY + 2 * sin(mast.phase.toDouble())).toFloat()
            }
        }
    }
}
