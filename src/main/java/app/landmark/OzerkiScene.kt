/*
 * Lights the windows of a landmark drawn at pseudo-Z 1200. On attach it creates a window-light
 * controller, adds it to the container, fills its sheet with quads from eight placement methods,
 * rebuilds the sheet once and then pushes moment, location and colors into it. Later updates
 * recolor the body, the optional snow and the light tint, and visibility starts or stops the
 * lights. The lateinit lights and sheet are usable only after onAttachSetup.
 */
package app.landmark

import app.windows.FrameCounter
import app.windows.WindowLightController
import app.windows.WindowSheet
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import kotlin.math.ceil

class OzerkiScene(): LandscapePart("ozerki") {

	private lateinit var lights: WindowLightController
	private lateinit var sheet: WindowSheet
	private val lightTint = ColorTransform.create()

	init {
		setPseudoZ(1200f)
	}

	/**
	 * With s = scaleFactor, x steps by wDel + hDel and w by h + delY, the gaps solved so the
	 * second column and row hit fixed coordinates: in the first block hDel = 24s - 22.75s = 1.25s
	 * puts the second window at 24s, and delY = 8.1s puts row two at 56.1s.
	 */
	private fun placeTilesA() {
		run {
			var y = scaleFactor * 8.3f
			var w = scaleFactor * 41.1f
			val wDel = scaleFactor * 14.45f
			val h = scaleFactor * 6.9f
			val hDel = 24.0f * scaleFactor - (wDel + y)
			val delY = scaleFactor * 56.1f - (h + w)
			for (i in 0..<3) {
				var x = y
				for (j in 0..<2) {
					// Each quad bumps roomCount; all eight methods together add 205, the same
					// count given to WindowLightController.
					sheet.roomCount += 1
					val rgb = FrameCounter.randomColor()
					sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
					x += wDel + hDel
				}

				w += h + delY
			}
		}

		run {
			var y = scaleFactor * 44.7f
			var w = scaleFactor * 45.75f
			val wDel = scaleFactor * 14.3f
			val h = scaleFactor * 7.8f
			val hDel = scaleFactor * 60.25f - (wDel + y)
			val delY = scaleFactor * 61.75f - (h + w)
			for (i in 0..<3) {
				var x = y
				for (j in 0..<3) {
					sheet.roomCount += 1
					val rgb = FrameCounter.randomColor()
					sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
					x += wDel + hDel
				}

				w += h + delY
			}
		}
	}

	/**
	 * x advances by wDel alone, so ten windows abut over 95.95s; hDel = 55.05s - 47s = 8.05s
	 * spaces rows 15s apart.
	 */
	private fun placeTilesB() {
		var y = scaleFactor * 199.65f
		var w = scaleFactor * 40.05f
		val wDel = scaleFactor * 95.95f / 10
		val h = scaleFactor * 6.95f
		val hDel = scaleFactor * 55.05f - (h + w)
		for (i in 0..<5) {
			var x = y
			for (j in 0..<10) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
				x += 0 + wDel
			}

			w += h + hDel
			// These unscaled nudges shift rows 2, 3 and 4 by 1, 2 and 2 units beyond the 15s
			// pitch.
			if (i == 1) w += 1f
			if (i == 2) w += 1f
		}
	}

	private fun placeTilesC() {
		var y = 323.0f * scaleFactor
		var w = scaleFactor * 25.05f
		val wDel = (scaleFactor * 67.65f) / 8
		val h = scaleFactor * 6.65f
		val hDel = scaleFactor * 40.05f - (h + w)
		for (i in 0..<3) {
			var x = y
			for (j in 0..<8) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
				x += 0 + wDel
			}

			w += h + hDel
		}
	}

	/**
	 * Each of two rows has one window at 506.45s and three abutting ones from 525.65s; hDel puts
	 * row two at 34.5s.
	 */
	private fun placeTilesD() {
		val x = scaleFactor * 506.45f
		var y = scaleFactor * 20.5f
		val wDel = (scaleFactor * 9.65f) / 1
		val h = 6.0f * scaleFactor
		val hDel = scaleFactor * 34.5f - (h + y)
		for (i in 0..<2) {
			sheet.roomCount += 1
			val rgb = FrameCounter.randomColor()
			sheet.addWindowQuad(rgb, x, y, ceil(wDel), ceil(h))
			var x1 = scaleFactor * 525.65f
			for (j in 0..<3) {
				sheet.roomCount += 1
				val rgb1 = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb1, x1, y, ceil(wDel), ceil(h))
				x1 += 0 + wDel
			}

			y += h + hDel
		}
	}

	/**
	 * Twelve abutting windows fill 91.5s per row, and rows fall at 6s, 21s and 36s.
	 */
	private fun placeTilesE() {
		var x = scaleFactor * 568.75f
		var y = 6.0f * scaleFactor
		val wDel = (scaleFactor * 91.5f) / 12
		val h = scaleFactor * 7.65f
		val hDel = 21.0f * scaleFactor - (h + y)
		for (i in 0..<3) {
			var x1 = x
			for (j in 0..<12) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x1, y, ceil(wDel), ceil(h))
				x1 += 0 + wDel
			}

			y += h + hDel
		}
	}

	private fun placeTilesF() {
		var y = scaleFactor * 725.1f
		var w = scaleFactor * 46.7f
		val wDel = scaleFactor * 22.3f
		val h = scaleFactor * 6.5f
		val hDel = scaleFactor * 756.5f - (wDel + y)
		val delY = scaleFactor * 61.7f - (h + w)
		for (i in 0..<4) {
			var x = y
			for (j in 0..<2) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
				x += wDel + hDel
			}

			w += h + delY
		}
	}

	private fun placeTilesG() {
		var y = scaleFactor * 1009.35f
		var w = scaleFactor * 54.45f
		val wDel = scaleFactor * 14.2f
		val h = scaleFactor * 6.1f
		val hDel = scaleFactor * 1024.8f - (wDel + y)
		val delY = scaleFactor * 66.45f - (h + w)
		for (i in 0..<4) {
			var x = y
			for (j in 0..<3) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
				x += wDel + hDel
			}

			w += h + delY
		}

		// A second 2×2 grid reuses y as its start, with its own spacing values.
		y = scaleFactor * 1063.95f
		var w1 = scaleFactor * 49.7f
		val wDel1 = scaleFactor * 12.9f
		val h1 = 6.0f * scaleFactor
		val hDel1 = 1078.0f * scaleFactor - (wDel1 + y)
		val delY1 = scaleFactor * 61.7f - (h1 + w1)
		for (i in 0..<2) {
			var x = y
			for (j in 0..<2) {
				sheet.roomCount += 1
				val rgb1 = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb1, x, w1, ceil(wDel1), ceil(h1))
				x += wDel1 + hDel1
			}

			w1 += h1 + delY1
		}
	}

	private fun placeTilesH() {
		var y = scaleFactor * 1142.9f
		var w = scaleFactor * 40.3f
		val wDel = (scaleFactor * 55.7f) / 8
		val h = scaleFactor * 7.05f
		val hDel = scaleFactor * 54.3f - (h + w)
		for (i in 0..<6) {
			var x = y
			for (j in 0..<8) {
				sheet.roomCount += 1
				val rgb = FrameCounter.randomColor()
				sheet.addWindowQuad(rgb, x, w, ceil(wDel), ceil(h))
				x += 0 + wDel
			}

			w += h + hDel
		}
	}

	private fun updateLights() {
		lights.setMoment(context2.moment)
		lights.setLocation(context2.location.info)
		updateLightColors()
	}

	private fun updateLightColors() {
		// The "body" child is required; snow is recolored only if that child exists.
		val body = container.getChildByName("body")
		val snow = container.getChildByNameOrNull("snow")
		if (snow != null) applyLayerColor(snow, 1200f, "snow")
		applyColor(body, 1200f)
		// lightTint, created once, is refilled with the "light" layer on every call before it
		// reaches the lights.
		context2.renderLayer(lightTint, 1200f, "light")
		lights.setAirVector(lightTint)
	}

	override fun onUpdate(delta: LandscapeDelta) {
		// A full delta also resends moment and location; a light-only delta just recolors.
		if (delta.all) {
			updateLights()
		} else if (delta.light) {
			updateLightColors()
		}
	}

	override fun onVisibleChanged(visible: Boolean) {
		lights.setPlay(visible)
	}

	override fun onAttachSetup() {
		lights = WindowLightController(205)
		sheet = lights.windowSheet
		lights.name = "ozerki_lights"
		container.addChild(lights)
		placeTilesA()
		placeTilesB()
		placeTilesC()
		placeTilesD()
		placeTilesE()
		placeTilesF()
		placeTilesG()
		placeTilesH()
		// Rebuilt once, after every quad is added and before the first updateLights.
		sheet.rebuild()
		updateLights()
	}

	override fun onDetach() {
		container.removeChild(lights)
		lights.dispose()
		dob!!.dispose()
		dob = null
	}
}
