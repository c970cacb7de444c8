/*
 * Chooses a surface name from the day's season: "snow" when seasonId is "winter", otherwise
 * "ground", including when it is null.
 */
package app.landscape.parts

import landscape.LandscapeContext

object SurfaceType {

    @JvmStatic
    fun getSurfaceType(model: LandscapeContext): String {
        return if ("winter" == model.day.seasonId) "snow" else "ground"
    }
}
