package terminal

import app.landscape.widgets.DecorSprite
import rs.lib.mp.pixi.DisplayObject

class TerminalLandscape : DecorSprite("terminal_mc", 280f) {
	companion object {
	}

	init {
		addPart(TerminalLabel())
	}

	override fun updateLight() {
		val isNight = context2.light.isDark()
		var sizeHolderMc: DisplayObject? = container.getChildByNameOrNull("body_mc")
		if (sizeHolderMc != null) {
			val snow = container.getChildByNameOrNull("snow_mc")
			if (snow != null) applyLight(snow, 280f, "snow")
		} else sizeHolderMc = container
		applyLight(sizeHolderMc, 280f, "ground")

		val lightsMc = container.getChildByName("lights_mc")
		lightsMc.visible = isNight
		// Light is applied to lights_mc only at night, when it is visible.
		if (!isNight) return
		applyLight(lightsMc, 280f, "light")
	}
}
