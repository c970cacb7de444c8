package flight

import airport.PlaneLayer
import airport.PlanePart
import landscape2.LandscapePart
import rs.lib.mp.gl.actor.Actor

/**
 * What happens on the runway on request: a tap on the control tower sends a plane to take off, a
 * tap on the TV tower brings one in to land and taxi, and a plane of a given skin can be put on the
 * runway on its own (for a screenshot).
 */
class RunawayModel(val planes: PlaneLayer) {

    /** A tracked landscape event starts a take-off. */
    fun startTrack() = planes.triggerTakeOff()

    fun handleTowerTap() = planes.triggerTakeOff()

    fun handleTvTowerTap() = planes.triggerTaxi()

    /** The part that holds the planes that take off and land. */
    fun getRootElement(): LandscapePart = planes.takeOffLayer

    /** The place of a plane of skin [skinName] under [root]. */
    fun findElement(root: LandscapePart, skinName: String): Element = Element(root, skinName)

    inner class Element(private val root: LandscapePart, private val skinName: String) {
        private var plane: PlanePart? = null

        /** Replaces the element's plane by a new one of its skin, standing still. */
        fun reset() {
            plane?.dispose3()
            val p = planes.createSkinnedPlane(root, skinName)
            p.actor.vx = 0f
            p.actor.vy = 0f
            plane = p
        }

        /** Brings the plane's skin and lights in line with its actor (flip, light). */
        fun update() {
            val p = checkNotNull(plane) { "reset() first" }
            p.flipSkin()
            p.updateVisuals()
        }

        fun getActor(): Actor = checkNotNull(plane) { "reset() first" }.actor
    }
}
