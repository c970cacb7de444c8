package app.landscape4

/**
 * One of the village activities (a grandpa scene) as the landscape's action list sees it: its id
 * and the seasons in which it can be offered.
 */
class ActivityInfo(val id: String, private val seasons: List<String>) {
    fun getSeasons(): List<String> = seasons
}
