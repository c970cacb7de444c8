/*
 * On each dispose call, and only when both bitmap debug flags are on, posts a bitmap report to the
 * main thread once every 200 calls.
 */
package app.render

import app.bitmaps.BitmapManager
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTextureManager

class AndroidTextureManager(renderer: MpPixiRenderer): MpTextureManager(renderer) {
	override fun onDispose() {
		if (DebugFlags.bitmapDebug && BitmapManager.isDebugEnabled) {
			val period = 200
			if (frameCounter % period == 0) {
				Clock.mainThread()!!.post {
						Log2.i("""
    BitmapManager...
    ${BitmapManager.describeBitmaps()}
    """.trimIndent())
					}
			}
			frameCounter++
		}
	}

	companion object {
		/**
		 * Shared by all instances, so the period counts disposals across every texture manager;
		 * calls 0, 200 and 400 log.
		 */
		private var frameCounter = 0
	}
}
