/*
 * Keeps a list of the landscape manifest's action ids that fit the current season. start records
 * the season, subscribes to context changes and builds the list. Each manifest id that has a
 * grandpa activity is kept only if that activity lists the current season. "cat" depends on a
 * feature flag, and all other ids are always kept. A day change rebuilds the list only when the
 * season id really changes, and each rebuild dispatches updatedSignal.
 */
package app.landscape4

import app.config.flags.FeatureFlags
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import yo.lib.mp.model.location.moment.MomentDay

class SeasonalActionFilter(private val landscape: WinterLandscape) {
    private val actionIds = arrayListOf<String>()
    /**
     * Reading this before start throws, because it is lateinit.
     */
    lateinit var currentSeasonId: String

    fun start() {
        currentSeasonId = getDay().seasonId
        landscape.context.changeEvent.add(::onContextChange)
        rebuildActions()
    }

    /**
     * Removes the listener that start added.
     */
    fun subscribe() {
        landscape.context.changeEvent.remove(::onContextChange)
    }

    /**
     * Hands out the live list, which each rebuild clears and refills in place.
     */
    fun getActions2(): List<String> = actionIds

    fun getDay(): MomentDay {
        return landscape.context.day
    }

    private fun isAvailableInSeason(id: String): Boolean {
        return (ActivityRegistry.getActivities().getValue(id) as ActivityInfo).getSeasons().contains(currentSeasonId)
    }

    private fun onContextChange(e: Event) {
        val data = (e as DeltaEvent).data as LandscapeDelta
        // Only full or day deltas can change the season; other deltas are ignored.
        if (data.all || data.day) {
            val seasonId = getDay().seasonId
            if (currentSeasonId != seasonId) {
                currentSeasonId = seasonId
                rebuildActions()
            }
        }
    }

    private fun rebuildActions() {
        actionIds.clear()
        // Both a missing info and a missing actions list throw IllegalStateException, leaving the
        // list empty.
        val manifest = checkNotNull(landscape.info).manifest
        val actions = manifest.actions
            ?: throw IllegalStateException("Required value was null.")
        for (id in actions.ids) {
            // Each manifest id is mapped to the activity whose seasons decide it; "duck" and
            // "swim" share one activity.
            when (id) {
                "sunbathe" -> {
                    if (isAvailableInSeason("grandpa_sunbathe")) {
                        actionIds.add(id)
                    }
                }
                "artist" -> {
                    if (isAvailableInSeason("grandpa_artist")) {
                        actionIds.add(id)
                    }
                }
                "scythe" -> {
                    if (isAvailableInSeason("grandpa_mow")) {
                        actionIds.add(id)
                    }
                }
                "sleigh" -> {
                    if (isAvailableInSeason("grandpa_pig_sledding")) {
                        actionIds.add(id)
                    }
                }
                "tamburin" -> {
                    if (isAvailableInSeason("grandpa_shaman")) {
                        actionIds.add(id)
                    }
                }
                "cat" -> if (FeatureFlags.isCatAllowed) {
                    actionIds.add(id)
                }
                "ski" -> if (isAvailableInSeason("grandpa_ski")) {
                    actionIds.add(id)
                }
                "duck", "swim" -> if (isAvailableInSeason("grandpa_swimming")) {
                    actionIds.add(id)
                }
                "spade" -> if (isAvailableInSeason("grandpa_digging")) {
                    actionIds.add(id)
                }
                "mushroom" -> if (isAvailableInSeason("grandpa_mushrooms")) {
                    actionIds.add(id)
                }
                "skating" -> if (isAvailableInSeason("grandpa_ice_skating")) {
                    actionIds.add(id)
                }
                else -> actionIds.add(id)
            }
        }
        // Fires after every rebuild, including the first one in start.
        landscape.updatedSignal.dispatch(null)
    }
}
