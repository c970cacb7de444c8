/*
 * Bundles one palm sprite's GrassItem, set up with a random period between 4 and 5 and damping
 * 0.9, with a PalmSwayer for its leaves. update disposes both.
 */
package app.village4

import app.animation4.GrassItem
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.random.Random

class PalmItem(private val sprite: DisplayObjectContainer) {
    val motion: GrassItem = GrassItem(sprite)

    init {
        motion.setName(sprite.name)
        motion.setPeriod(4.0f + Random.nextFloat())
        motion.setDamping(0.9f)
    }

    val sway: PalmSwayer = PalmSwayer(sprite)

    fun update() {
        motion.dispose()
        sway.dispose()
    }
}
