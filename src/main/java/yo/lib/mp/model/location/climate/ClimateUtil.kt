/*
 * Maps a season id from one climate to its counterpart in another, using a lazily built nested
 * table keyed first by source climate, then by target climate, then by season id.
 */
package yo.lib.mp.model.location.climate

object ClimateUtil {
    private var CONTINENTAL = "continental"
    @JvmField
    var MEDITERRANIAN = "mediterranian"
    @JvmField
    var DEFAULT = CONTINENTAL
    private val reflections by lazy {
        hashMapOf(
                "continental" to hashMapOf(
                        "mediterranian" to hashMapOf(
                                "winter" to "winter",
                                "spring" to "spring",
                                "summer" to "summer",
                                "autumn" to "winter",
                                "naked" to "winter",
                        ),
                ),
                "mediterranian" to hashMapOf(
                        "continental" to hashMapOf(
                                "winter" to "naked",
                                "spring" to "spring",
                                "summer" to "summer",
                        ),
                )
        )
    }

    @JvmStatic
    fun reflectSeasonId(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate fails on the !! with a NullPointerException. A known source with
        // no table for toClimate throws, so continental to continental throws. An unmapped id
        // returns null: mediterranian to continental has no autumn entry.
        val toClimateMap = reflections[fromClimate]!![toClimate] ?: throw RuntimeException("\"to\" climate map is null, fromClimate=" + fromClimate + ", toClimate=" + toClimate + ", seasonId=" + seasonId)
        return toClimateMap[seasonId]
    }
}
