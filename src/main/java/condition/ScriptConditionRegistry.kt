package condition

import app.landscape4.YoScriptCondition
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * The weather, season and hour in which each grandma mood may start, by the mood's id (MoodActor
 * checks a mood against its entry before running it). Every mood is one outside the house, so
 * none starts while it rains or snows; a rain that begins later ends the mood through its "rain"
 * event. The cow is out to pasture only outside winter.
 */
object ScriptConditionRegistry {
    private val DAYTIME = IntRange(8, 20)
    private val WARM_SEASONS = listOf(SeasonMap.SEASON_SPRING, SeasonMap.SEASON_SUMMER, SeasonMap.SEASON_AUTUMN)

    @JvmField
    val conditions: Map<String, YoScriptCondition> = mapOf(
        "grandma_wander" to YoScriptCondition(hour = DAYTIME, ignorePrecip = false),
        "grandma_milk_cow" to YoScriptCondition(seasons = WARM_SEASONS, hour = IntRange(6, 20), ignorePrecip = false),
        "grandma_bench" to YoScriptCondition(seasons = WARM_SEASONS, temp = IntRange(5, Int.MAX_VALUE), hour = DAYTIME, ignorePrecip = false),
        "grandma_coffee" to YoScriptCondition(hour = IntRange(7, 18), ignorePrecip = false),
    )
}
