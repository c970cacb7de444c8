package app.grandpa

import app.landscape4.YoScriptCondition
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The grandpa scenes' action ids and the weather, season and hour in which each scene may run.
 * A scene's action id is the index of its id in [SCENE_IDS].
 */
object GrandpaConstants {
    @JvmField
    val SCENE_IDS = listOf(
        "grandpa_single_action",
        "grandpa_single_animation",
        "grandpa_walk_around_house",
        "grandpa_testbed",
        "grandpa_bench",
        "grandpa_bench_chicken_feed",
        "grandpa_wander",
        "grandpa_walk",
        "grandpa_yard",
        "grandpa_greet",
        "grandpa_action",
        "grandpa_rest",
        "grandpa_chore",
        "grandpa_pig_pursuit",
        "grandpa_dog_play",
        "grandpa_artist",
        "grandpa_woodcutter",
        "grandpa_well",
        "grandpa_workout",
        "grandpa_shaman",
        "grandpa_kite",
        "grandpa_garden",
        "grandpa_mow",
        "grandpa_mushrooms",
        "grandpa_digging",
        "grandpa_apple_tree",
        "grandpa_coffee",
        "grandpa_sunbathe",
        "grandpa_swimming",
        "grandpa_fishing",
        "grandpa_winter_fishing",
        "grandpa_ski",
        "grandpa_ice_skating",
        "grandpa_snowman",
        "grandpa_pig_sledding",
    )

    /** The action id of the scene [sceneId], or -1 for an unknown scene. */
    @JvmStatic
    fun actionIdOf(sceneId: String): Int = SCENE_IDS.indexOf(sceneId)

    private val WARM_SEASONS = listOf(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_AUTUMN)
    private val SNOW_SEASONS = listOf(SeasonMap.SEASON_WINTER)
    private val DAYTIME = IntRange(8, 20)

    /**
     * Every scene gets a condition. Scenes outside the house keep to the daytime and stay in when
     * it rains; the snow scenes run in winter, the garden and water scenes out of it, and the
     * swimming and sunbathing scenes only when it is warm.
     */
    @JvmStatic
    fun createActionMap(): Map<Int, YoScriptCondition> {
        val map = LinkedHashMap<Int, YoScriptCondition>()
        for (id in SCENE_IDS) {
            map[actionIdOf(id)] = createCondition(id)
        }
        return map
    }

    private fun createCondition(sceneId: String): YoScriptCondition {
        return when (sceneId) {
            // Door scenes: grandpa only looks out, so any weather and hour will do.
            "grandpa_single_action", "grandpa_single_animation", "grandpa_greet", "grandpa_testbed" ->
                YoScriptCondition(ignoreSleep = true)
            "grandpa_ski", "grandpa_ice_skating", "grandpa_snowman", "grandpa_pig_sledding", "grandpa_winter_fishing" ->
                YoScriptCondition(seasons = SNOW_SEASONS, hour = DAYTIME, ignorePrecip = false)
            "grandpa_swimming" ->
                YoScriptCondition(seasons = listOf(SeasonMap.SEASON_SUMMER), temp = IntRange(20, Int.MAX_VALUE), waterTemp = IntRange(18, Int.MAX_VALUE), hour = DAYTIME, ignorePrecip = false, ignoreOvercast = false)
            "grandpa_sunbathe" ->
                YoScriptCondition(seasons = listOf(SeasonMap.SEASON_SUMMER), temp = IntRange(18, Int.MAX_VALUE), hour = DAYTIME, ignorePrecip = false, ignoreOvercast = false)
            "grandpa_garden", "grandpa_mow", "grandpa_digging", "grandpa_apple_tree", "grandpa_fishing", "grandpa_kite", "grandpa_workout" ->
                YoScriptCondition(seasons = WARM_SEASONS, temp = IntRange(0, Int.MAX_VALUE), hour = DAYTIME, ignorePrecip = false)
            "grandpa_mushrooms" ->
                YoScriptCondition(seasons = listOf(SeasonMap.SEASON_AUTUMN), hour = DAYTIME)
            else ->
                YoScriptCondition(hour = DAYTIME, ignorePrecip = false)
        }
    }
}
