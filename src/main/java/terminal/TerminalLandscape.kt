/*
 * Decor sprite for the terminal clip. It attaches a TerminalLabel and tints the ground, the snow
 * and the night lights for the current conditions.
 */
package terminal

import app.landscape.widgets.DecorSprite
import rs.lib.mp.pixi.DisplayObject

class TerminalLandscape : DecorSprite("terminal_mc", 280f) {
	companion object {
	}

	init {
		add(TerminalLabel())
	}

	/**
	 * Tints body_mc, and snow_mc if body_mc is present; otherwise it tints the whole container.
	 * lights_mc is shown and tinted only when the weather is dark.
	 */
	override fun updateGround() {
		val isNight = context2.weather.isDark
		var sizeHolderMc: DisplayObject? = container.getChildByNameOrNull("body_mc")
		if (sizeHolderMc != null) {
			val snow = container.getChildByNameOrNull("snow_mc")
			if (snow != null) applyTint(snow, 280f, "snow")
		} else sizeHolderMc = container
		applyTint(sizeHolderMc, 280f, "ground")

		val lightsMc = container.getChildByName("lights_mc")
		lightsMc.isVisible = isNight
		if (!isNight) return
		applyTint(lightsMc, 280f, "light")
	}
}
