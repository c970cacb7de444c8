/*
 * Landscape predicate that keeps exactly the landscapes whose flagged property is true.
 */
package app.pritavan

object LandscapeFlagSelector: (LandscapeItem) -> Boolean {
    override fun invoke(landscape: LandscapeItem): Boolean {
        return flagOf(landscape)
    }

    private fun flagOf(landscape: LandscapeItem): Boolean {
        return landscape.flagged
    }

}
