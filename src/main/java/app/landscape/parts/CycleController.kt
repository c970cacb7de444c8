package app.landscape.parts

import landscape.LandscapeContext

/**
 * The tint layer that a landscape's painted screens take through the season cycle: "snow" while
 * the landscape's day is in winter, "ground" the rest of the year.
 */
object CycleController {
    @JvmStatic
    fun label(context: LandscapeContext): String {
        return if (context.day.seasonId == "winter") "snow" else "ground"
    }
}
