/*
 * Landscape filter that accepts every landscape, for use where a predicate is required.
 */
package app.pritavan

object AlwaysTrueFilter: (LandscapeItem) -> Boolean {
    override fun invoke(landscape: LandscapeItem): Boolean {
        return alwaysTrue(landscape)
    }

    private fun alwaysTrue(landscape: LandscapeItem):Boolean {
        return true
    }

}
