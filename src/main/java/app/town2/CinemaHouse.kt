/*
 * Cinema building that shows one movie poster and a marquee title, both chosen when the building
 * is attached. onAttachSetup picks a PosterInfo and hands it to a CinemaPosterPresenter, which
 * builds the marquee text. It then adds the matching poster symbol into the poster frame and only
 * after that calls the base setup. onColorsApplied forwards the day or night colours to the
 * presenter and to the poster, so it relies on the attach step having run first.
 */
package app.town2

import app.log3.AppLog
import app.core.DebugFlags
import app.time.TimeUtils
import interior.BuildingBase
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CinemaHouse(path: String, scale: Float) : BuildingBase(path, scale) {

    companion object {
        private val posterInfos = arrayOf(
            PosterInfo("American Sniper", "PosterAmericanSniper"),
            PosterInfo("Avatar", "PosterAvatar"),
            PosterInfo("Star Wars", "PosterStarWars"),
            PosterInfo("85 Minutes", "Poster85Minutes"),
            PosterInfo("Anchorman", "PosterAnchorman"),
            PosterInfo("Pulp Fiction", "PosterPulpFiction"),
            PosterInfo("Legend", "PosterLegend"),
            PosterInfo("Casablanca", "PosterCasablanca"),
            PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
            PosterInfo("Terminator", "PosterTerminator"),
            PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
            PosterInfo("Rocky", "PosterRocky"),
            PosterInfo("Forrest Gump", "PosterForrestGump"),
            PosterInfo("Jaws", "PosterJaws")
        )
    }

    private var poster: DisplayObject? = null
    private val posterPresenter = CinemaPosterPresenter(this)

    override fun onColorsApplied(dayColors: FloatArray, nightColors: FloatArray, isNight: Boolean) {
        posterPresenter.applyColorTransform(dayColors, nightColors, isNight)
        poster?.setColorTransform(if (isNight) nightColors else dayColors)
    }

    override fun onAttachSetup() {
        // This counts whole weeks since the epoch, so the poster changes once every seven days.
        // For example, day 20000 gives week 2857.
        val weekIndex = TimeUtils.epochDays(context2.day.date)/7
        // The poster rotates through the 14 entries by week only when both debug flags are false;
        // otherwise entry 7, Casablanca, is always used. Week 2857 % 14 = 1, which selects Avatar.
        val posterInfo = if(!DebugFlags.bannersEnabled && !DebugFlags.consentGiven) posterInfos[(weekIndex % posterInfos.size).toInt()] else posterInfos[7]
        val marquee = container.getChildByName("marquee") as DisplayObjectContainer
        posterPresenter.attach(marquee, posterInfo)
        val posterFrame =
            container.getChildByNameOrNull("posterFrame_container") as DisplayObjectContainer
        // poster stays null when the symbol is not found, and the safe call in onColorsApplied
        // then skips it.
        poster = findDob(posterInfo.symbolName)?.also { posterFrame.addChild(it) }
        if (poster == null) AppLog.warn("poster is null, symbol=${posterInfo.symbolName}")
        super.onAttachSetup()
    }
}
