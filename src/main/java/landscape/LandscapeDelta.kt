/*
 * Collects what changed in a landscape between two validations, as a set of flags plus the moment
 * model delta that caused them. LandscapeContext hands one instance to every reporter and
 * dispatches it once it is validated.
 */
package landscape

import yo.lib.mp.model.location.moment.MomentModelDelta

class LandscapeDelta {
    @JvmField
    var all = false
    @JvmField
    var momentDelta: MomentModelDelta? = null
    @JvmField
    var light = false
    @JvmField
    var weather = false
    @JvmField
    var air = false
    @JvmField
    var day = false

    val isPending: Boolean
        get() = pending

    var isApplied: Boolean = false
    private var pending = false

    /** Landscape that this delta was validated for. */
    lateinit var landscape: LandscapeContext

    private val id: Float = ++instanceCounter

    /**
     * Lists each set flag on its own line after a leading newline, and prints the moment model
     * delta in full. A delta with nothing set prints as an empty string.
     */
    override fun toString(): String {
        var result = ""

        if (all) {
            result += "\nall"
        }

        if (this.momentDelta != null) {
            result += "\nmomentModelDelta" + "...\n" + this.momentDelta
        }

        if (this.weather) {
            result += "\nweather"
        }

        if (this.air) {
            result += "\nair"
        }

        if (this.day) {
            result += "\nday"
        }

        if (light) {
            result += "\nlight"
        }

        return result
    }

    companion object {
        private var instanceCounter = 0f

    }

}
