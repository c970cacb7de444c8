package parallax

import gl.particles.Vector2
import rs.lib.mp.event.EventDispatcher

/**
 * What tilts a landscape for parallax: the device pose as two angles (x, y), and an event sent
 * when the pose changes.
 */
interface LandscapePresenter {
    val eventDispatcher: EventDispatcher
    val pose: Vector2
}
