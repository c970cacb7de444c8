package parts

import landscape.LandscapeDelta
import landscape2.LandscapePart

/**
 * The "extra" layer of a building: a container of additional pictures that stands [y] below the
 * building's origin and [z] in front of it, tinted for the building's distance.
 *
 * @param distance the distance of the building the layer belongs to
 */
class ExtraPart(private val distance: Float = DEFAULT_DISTANCE) : LandscapePart("extra") {
    var y = 0f
    var z = 0f

    override fun onInit() {
        setPseudoZ(distance + z)
    }

    override fun onAttachSetup() {
        val dob = requireDob()
        dob.y = y * scaleFactor
        applyTint(dob, distance, "ground")
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            dob?.let { applyTint(it, distance, "ground") }
        }
    }

    companion object {
        /** The distance of a layer made without one: that of a near house, as the scenes place them (400). */
        const val DEFAULT_DISTANCE = 400f
    }
}
