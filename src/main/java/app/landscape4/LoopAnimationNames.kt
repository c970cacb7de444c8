/*
 * Supplies loop animation names by the landscape's region, read on every call: WEST gets five
 * names led by "american", every other region six, adding "holiday" and "normal".
 */
package app.landscape4

internal class LoopAnimationNames(private val landscape: WinterLandscape) : () -> List<String> {
    override fun invoke(): List<String> {
        return if (landscape.regionTracker.getRegion() == RegionTracker.Region.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf(
                "holiday", "naked_flowers", "naked_gray",
                "naked_strip", "normal", "winter"
            )
        }
    }
}
