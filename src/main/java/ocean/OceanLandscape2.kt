package ocean

import app.core.Log2
import app.vessel.Vessel
import app.water.WaterLayer
import landscape2.LandscapePart
import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.thread.ThreadController

/**
 * The life of an OceanLandscape: the vessels and animals that cross its water. OceanLandscape adds
 * it to its root view while fish and ships are wanted and removes it under winter ice. The actors
 * take their symbols from [spriteTree], which the sprite tree download applies, and stand in
 * [root], the part's container.
 */
class OceanLandscape2(val water: WaterLayer) : LandscapePart("life") {
    /** The landscape view the actors are placed and projected in: the water's. */
    val view: LandscapeView3
        get() = water.landscapeView

    /** The container the actors' display objects stand in. */
    val root: DisplayObjectContainer
        get() = getContainer()

    /** The landscape's thread, where the vessels build their timelines. */
    val thread: ThreadController
        get() = landscape.threadController

    lateinit var spriteTree: SpriteTree
        private set

    /** Every vessel that has been put on the water, in the order they came. */
    private val fleet = ArrayList<Vessel>()

    /** The vessels of [fleet] now on the water. */
    private val vessels = ArrayList<Vessel>()

    private var play = false

    /** Called by the sprite tree download when it succeeds. */
    fun applySpriteTree(tree: SpriteTree) {
        spriteTree = tree
    }

    /** A vessel that starts its motion joins the fleet and the water, once. */
    fun onVesselAdded(vessel: Vessel) {
        if (!fleet.contains(vessel)) fleet.add(vessel)
        if (vessels.contains(vessel)) return
        vessels.add(vessel)
        if (vessel.parent == null) root.addChild(vessel)
        vessel.isPlay = play
    }

    /** Takes every vessel off the water; the fleet keeps them for [spawnInitialVessels]. */
    fun clearVessels() {
        for (vessel in vessels) {
            vessel.isPlay = false
            if (vessel.parent != null) root.removeChild(vessel)
        }
        vessels.clear()
    }

    /** Puts the whole fleet back on the water, each vessel where its motion starts again. */
    fun spawnInitialVessels() {
        for (vessel in fleet) {
            if (vessels.contains(vessel)) continue
            vessels.add(vessel)
            if (vessel.parent == null) root.addChild(vessel)
            vessel.isPlay = play
        }
    }

    /** Puts back on the water only the vessels whose name is [trackId]. */
    fun onTrackStarted(trackId: String) {
        var found = false
        for (vessel in fleet) {
            if (vessel.name != trackId) continue
            found = true
            if (vessels.contains(vessel)) continue
            vessels.add(vessel)
            if (vessel.parent == null) root.addChild(vessel)
            vessel.isPlay = play
        }
        if (!found) Log2.log("OceanLandscape2.onTrackStarted(), no vessel for track $trackId")
    }

    /** The landscape's play state, passed on to the vessels on the water. */
    fun onLandscapePlayChange(e: Any?) {
        play = isPlaying()
        for (vessel in vessels) vessel.isPlay = play
    }

    /**
     * The 30 fps tick: a vessel that has left the water on both sides of the view is taken off it.
     */
    fun tick30(ms: Long) {
        val width = view.fullWidth
        val i = vessels.iterator()
        while (i.hasNext()) {
            val vessel = i.next()
            if (!vessel.started) continue
            val x = vessel.screenX
            // A vessel is gone once it is a whole view width past either edge.
            if (x < -width || x > 2 * width) {
                vessel.isPlay = false
                if (vessel.parent != null) root.removeChild(vessel)
                i.remove()
            }
        }
    }

    override fun onDispose() {
        clearVessels()
        for (vessel in fleet) vessel.dispose()
        fleet.clear()
        super.onDispose()
    }
}
