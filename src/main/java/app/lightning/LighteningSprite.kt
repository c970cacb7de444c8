/*
 * Container holding one lightning bitmap, kept as body so its unscaled height can drive layout.
 */
package app.lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class LighteningSprite(
	val body: TextureBitmap
): DisplayObjectContainer() {
	init {
		addChild(body)
	}
}
