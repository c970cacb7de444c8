/*
 * Builds a pine tree from a "pine_mc" clip: a trunk sprite is added, every other child container
 * of the clip is wrapped in a TreeGroup, and a repeating timer calls each group's sway. Landscape
 * updates are passed on to each group. Full updates, weather updates and visibility changes
 * re-check whether the timer should run. The groups list is lateinit and is only filled in
 * onAttachSetup, so update, tick and detach rely on attach setup having run first.
 */
package landscape5

import app.core.DebugFlags
import app.landscape.widgets.DecorSprite
import app.time.Timer
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class PineTree : LandscapePart("pine_mc") {
    private lateinit var groups: ArrayList<TreeGroup>
    /**
     * The period is DebugFlags.scale times 33.333332, truncated to a Long, so a scale of 1 gives
     * 33.
     */
    private val ticker = Timer((DebugFlags.scale * 33.333332f).toLong())
    private val tickListener = TickListener()

    init {
        // Registered once here and removed again in onDispose.
        ticker.event.add(tickListener)
        addChild2(DecorSprite("trunk_mc", 400f))
    }

    private inner class TickListener : ObjectEventListener<Any?> {
        private fun onTick(event: Timer) {
            for (group in groups) {
                group.sway()
            }
        }

        override fun onEvent(event: Any?) {
            onTick(event as Timer)
        }
    }

    private fun refreshState() {
        updateTickerState()
    }

    // The sway animation only runs while playing and while there is wind
    private fun updateTickerState() {
        val windSpeed = context2.windSpeed
        val shouldBeActive = isPlaying() && windSpeed != 0f
        ticker.setEnabled(shouldBeActive)
    }

    override fun onDispose() {
        ticker.event.remove(tickListener)
        ticker.stop()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Before attach, groups may not be assigned yet.
        if (!attached) return
        val count = groups.size
        for (i in 0 until count) {
            val group = groups[i]
            group.update(delta)
        }
        // The timer depends on wind speed, so it is re-checked only on full or weather deltas.
        if (delta.all || delta.weather) {
            refreshState()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        refreshState()
    }

    override fun onAttachSetup() {
        // With no display object, groups stays unassigned.
        if (dob == null) return
        val result = ArrayList<TreeGroup>()
        groups = result
        val children = ArrayList<DisplayObject>()
        val n = container.children.size
        for (i in 0 until n) {
            // Children other than the trunk are expected to be containers; a non-container child
            // makes this cast throw.
            val child = container.getChildAt(i) as DisplayObjectContainer?
            if (child == null || child.name == "trunk_mc") continue
            children.add(child)
        }
        val count = children.size
        for (i in 0 until count) {
            val groupMc = children[i] as DisplayObjectContainer
            val group = TreeGroup(this.context2, groupMc, this.scaleFactor)
            groups.add(group)
        }
        refreshState()
    }

    override fun onDetach() {
        // Stopping alone does not keep the timer off; the next refreshState can enable it again.
        ticker.stop()
        val count = groups.size
        for (i in 0 until count) {
            groups[i].pause()
        }
    }

    companion object
}
