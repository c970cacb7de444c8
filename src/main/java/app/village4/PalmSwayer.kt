/*
 * Rotates each child of a palm whose name starts with "leaf", driven by a Timer(25) tick. Each
 * tick advances every leaf's phase by an amount proportional to the wind and sets its rotation to
 * a sine of that phase scaled by the amplitude. setRunning starts or stops the timer, and dispose
 * stops it and unsubscribes.
 */
package app.village4

import app.time.Timer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class PalmSwayer(private val sprite: DisplayObjectContainer) {
    private var swayPhase: Float = 0f
    private var amplitude: Float = 1f
    private val ticker = Timer(25)
    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            swayAll()
        }
    }

    private val leaves: Array<LeafItem>

    init {
        ticker.tick.add(tickListener)
        val children = sprite.getChildren()
        val list = ArrayList<LeafItem>()
        val n = children.size
        for (i in 0 until n) {
            val child = sprite.getChildAt(i)
            // Every child must have a name; a nameless child throws here.
            val childName = child.name ?: error("Required value was null.")
            // An index of 0 means the name starts with "leaf"; all other children are left alone.
            if (childName.indexOf("leaf") != 0) continue
            val item = LeafItem(child)
            // A random whole-number starting phase from 0 to 360 keeps the leaves from moving in
            // unison.
            item.angle = (Random.nextFloat() * 360f).roundToInt().toFloat()
            list.add(item)
        }
        leaves = list.toTypedArray()
    }

    private fun swayAll() {
        val n = leaves.size
        for (i in 0 until n) {
            swayLeaf(leaves[i])
        }
    }

    private fun swayLeaf(leaf: LeafItem) {
        // With wind 10, each tick adds 0.2·10·π/180 ≈ 0.035 to the phase. A wind of 0 adds
        // nothing, which freezes each leaf at its current rotation.
        leaf.angle = (leaf.angle + 0.2f * swayPhase * PI / 180).toFloat()
        // With amplitude 8, the rotation swings up to 8·2 = 16 degrees, about 0.279 radians,
        // either way.
        leaf.displayObject.rotation = (sin(leaf.angle.toDouble()) * amplitude * PI / 180 * 2).toFloat()
    }

    fun dispose() {
        setRunning(false)
        ticker.tick.remove(tickListener)
    }

    fun setRunning(value: Boolean) {
        if (value) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    fun setWind(value: Float) {
        if (swayPhase == value) return
        swayPhase = value
        amplitude = 0.8f * abs(value)
        // Amplitude has a floor of 3.2, which is the value wind 4 would give. For example, wind 2
        // still gives 3.2, while wind 10 gives 8.
        if (abs(value) < 4) {
            amplitude = 4 * 0.8f
        }
    }

}
