/*
 * Returns the swim animation names for the current region: "american" and "swim" for WEST,
 * "russian" and "swim" otherwise.
 */
package app.landscape4

internal class SwimAnimationNames(private val landscape: WinterLandscape) : () -> List<String> {
    override fun invoke(): List<String> {
        return if (landscape.regionTracker.getRegion() == RegionTracker.Region.WEST) {
            listOf("american", "swim")
        } else {
            listOf("russian", "swim")
        }
    }
}
