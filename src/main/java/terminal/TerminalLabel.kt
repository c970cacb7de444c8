/*
 * Shows the current location's formatted title in a text field. The field is scaled so the text is
 * 18 logical units high, times scaleFactor. It is centred at x=403 and its bottom edge sits at
 * y=70, both times scaleFactor.
 */
package terminal

import app.text2.TextField
import app.text2.TextFieldFactory
import landscape.LandscapeDelta
import landscape2.LandscapePart

class TerminalLabel: LandscapePart() {
	private lateinit var label: TextField
	override fun onAttachSetup() {
		val uiFontStyle = context2.minBound ?: throw IllegalStateException("Required value was null.")
		label = TextFieldFactory.createTextField(uiFontStyle)
		label.name = "label_mc"

		// font scaling
		val targetTextLogicalHeight = 18 * scaleFactor
		val fontHeight: Float = uiFontStyle.fontHeight()
		// Example: with scaleFactor 2 and a font height of 24, the scale is 36/24 = 1.5.
		val fontScale = targetTextLogicalHeight / fontHeight
		label.renderMode = 2
		label.scaleX = fontScale
		label.scaleY = fontScale

		container.addChild(label)

		updateLabel()
	}

	override fun onDispose() {
	}

	override fun onUpdate(delta: LandscapeDelta) {
		// The label is rebuilt on a full update or a location change. A light change only notifies
		// the layout.
		if (delta.all || delta.momentDelta?.location != null) {
			updateLabel()
			return
		}
		if (delta.light) {
			notifyLayoutDone()
		}
	}

	private fun updateLabel() {
		// Updates that arrive before onAttachSetup are ignored, since the label does not exist
		// yet.
		if (!attached) return
		val info = context2.getLocation().requireInfo()
		val text = info.formatTitle()
		val scale = scaleFactor
		label.text = text
		// The scaled width and height are used, so the text centres on x and its bottom rests on
		// y.
		label.x = 403 * scale - label.width * label.scaleX /2
		label.y = 70 * scale - label.height * label.scaleY
		notifyLayoutDone()
	}

	private fun notifyLayoutDone() {
	}
}
