package app.landscape.widgets

import landscape.LandscapeDelta
import landscape2.LandscapePart
import landscape2.LandscapeView3
import rs.lib.mp.pixi.MpPixiRenderer

/**
 * A landscape part whose content depends on the season of the landscape's day. It tells its
 * subclass when the day changes (a new day may bring a new season); the subclass compares
 * [seasonId] with the season it shows, [defaultSeason], and reloads as needed.
 */
abstract class SeasonAwarePart(name: String) : LandscapePart(name) {

    /** The season whose content is shown now; null until the first load has finished. */
    var defaultSeason: String? = null

    /** Where the season files are read from; null reads them from the landscape's own assets. */
    var assetUrl: String? = null

    /** The season of the landscape's current day, e.g. "summer" or "winter". */
    val seasonId: String
        get() = context.day.seasonId

    val renderer: MpPixiRenderer
        get() = context.renderer

    val requiredLandscapeView: LandscapeView3
        get() = requiredContext

    /** Called when the landscape's day (and so possibly its season) has changed. */
    protected open fun onSeasonChanged() {
    }

    override fun onUpdate(delta: LandscapeDelta) {
        super.onUpdate(delta)
        if (delta.all || delta.day) onSeasonChanged()
    }
}
