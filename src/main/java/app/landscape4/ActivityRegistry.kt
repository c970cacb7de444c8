package app.landscape4

import app.grandpa.GrandpaConstants

/**
 * The village activities by id, each with the seasons its scene runs in (from the scenes'
 * conditions in GrandpaConstants).
 */
object ActivityRegistry {
    private val activityMap: Map<String, ActivityInfo> by lazy {
        val conditions = GrandpaConstants.createActionMap()
        GrandpaConstants.SCENE_IDS.associateWith { id ->
            ActivityInfo(id, checkNotNull(conditions[GrandpaConstants.actionIdOf(id)]).seasons)
        }
    }

    @JvmStatic
    fun getActivities(): Map<String, ActivityInfo> = activityMap
}
