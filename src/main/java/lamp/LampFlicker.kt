/*
 * Animates the garland bulbs that are children of parent. Visibility is emphasized (from
 * setColorTransform) combined with the source's garland visibility flag; refresh shows or hides
 * parent, lazily builds one LampBulb per child and gives them an immediate update. updateTicker
 * subscribes to the ticker only while visible, active and in style 1 or 4, and each tick
 * recomputes elapsed and updates every bulb. A non-null source must be set before
 * setColorTransform, because refresh requires lampSource.
 */
package lamp

import app.time.Ticker
import app.seasonal.LampSource
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.floor
import kotlin.random.Random

class LampFlicker(private val parent: DisplayObjectContainer, private val ticker: Ticker) {
    private var lampSource: LampSource? = null
    private var isActive = false
    private var isVisible = false
    private var isGlowing = false
    private var emphasized = false
    private var items: MutableList<LampBulb>? = null
    var elapsed: Long = 0

    /**
     * Stays 0, so elapsed is simply the scaled clock time.
     */
    private val startTime: Long = 0
    var period = 3500f
    var depth = 1f
    var speed = 1f
    private var brightness = 1f
    var threshold = 0.5f
    var intensity = 0.6f
    private var style = 1

    /**
     * Re-evaluates visibility whenever the source's garland visibility changes.
     */
    private val frameListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            refresh()
        }
    }
    /**
     * Styles 2 and 3 never animate on ticks; updateTicker does not subscribe for them either.
     */
    private val tickListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        fun onTick(elapsedMs: Long) {
            if (style == 3 || style == 2) {
                return
            }

            updateElapsed()
            createItems()
        }

        override fun onEvent(event: Any?) {
            onTick((event as Number).toLong())
        }
    }

    init {
        parent.isVisible = false
        parent.isInteractive = false
    }

    fun dispose() {
        setSource(null)
        ticker.event.remove(tickListener)
    }

    fun setBrightness(value: Float) {
        brightness = value
    }

    /**
     * Only a call made with no source attached stores the source and subscribes; once one is
     * attached, any call just unsubscribes and keeps lampSource, which is how dispose detaches.
     */
    fun setSource(source: LampSource?) {
        if (lampSource != null) {
            // An attached source only gets unsubscribed
            lampSource!!.garlandsVisibleEvent.remove(frameListener)
            return
        }
        lampSource = source
        source?.garlandsVisibleEvent?.add(frameListener)
        refresh()
    }

    fun setActive(value: Boolean) {
        if (isActive == value) {
            return
        }
        isActive = value
        updateTicker()
    }

    /**
     * Does not re-evaluate the ticker or recolour existing bulbs; the new style applies on later
     * ticks, refreshes and bulb creation.
     */
    fun setStyle(value: Int) {
        style = value
    }

    fun setColorTransform(value: FloatArray, isEmphasized: Boolean) {
        parent.setColorTransform(value)
        emphasized = isEmphasized
        refresh()
    }

    /**
     * Styles 1 and 3 take a random palette entry, index floor(6 * r) in 0..5; styles 2 and 4 use
     * white.
     */
    private fun pickColor(): Int {
        val colors = colors
        val index = floor(colors.size * Random.nextFloat()).toInt()
        return if (style == 1 || style == 3) {
            colors[index]
        } else if (style == 4 || style == 2) {
            0xffffff
        } else {
            Log2.warn("unexpected style value, style=$style")
            0x00ffffff.toInt()
        }
    }

    private fun createItem(dob: DisplayObject): LampBulb {
        val color = pickColor()
        val bulb = LampBulb(this, dob, color)
        bulb.setScale(brightness)
        dob.isVisible = true
        return bulb
    }

    /**
     * Resetting elapsed for styles 2 and 3 makes each bulb take full value. Bulbs are built once,
     * on first call, with brightness as scale; every child must be a DisplayObjectContainer or the
     * cast throws.
     */
    private fun createItems() {
        if (style == 3 || style == 2) {
            elapsed = 0
        }
        var items = items
        if (items == null) {
            items = ArrayList()
            val n = parent.children.size
            for (i in 0 until n) {
                val dob: Any = parent.getChildAt(i)
                val child = dob as DisplayObjectContainer
                child.isVisible = true
                items.add(createItem(child))
            }
            this.items = items
        }
        val n = items.size
        for (i in 0 until n) {
            items[i].update()
        }
    }

    /**
     * Clock time divided by DebugFlags.speed, minus startTime.
     */
    private fun updateElapsed() {
        val clockTime = Clock.now() / DebugFlags.speed
        elapsed = (clockTime - startTime).toLong()
    }

    /**
     * Adds or removes the listener only when the glowing state flips, so it is never subscribed
     * twice.
     */
    private fun updateTicker() {
        val isGlowing_ = isVisible && isActive && (style == 1 || style == 4)
        if (isGlowing == isGlowing_) {
            return
        }
        isGlowing = isGlowing_
        if (isGlowing) {
            ticker.event.add(tickListener)
        } else {
            ticker.event.remove(tickListener)
        }
    }

    /**
     * Returns early when visibility is unchanged; on becoming visible the bulbs are updated at
     * once so they show a tint before the first tick.
     */
    private fun refresh() {
        val source = checkNotNull(lampSource)
        val isVisible_ = emphasized && source.isGarlandsVisible()
        if (isVisible == isVisible_) {
            return
        }
        isVisible = isVisible_
        parent.isVisible = isVisible
        if (isVisible) {
            updateElapsed()
            createItems()
        }
        updateTicker()
    }

    companion object {
        /**
         * RGB values with a zero alpha byte.
         */
        private val colors = intArrayOf(
            0x00ffffff,
            0x00FFF600,
            0x000091FF,
            0x0042FF61,
            0x00FFA422,
            0x00FF3434
        )
    }
}
