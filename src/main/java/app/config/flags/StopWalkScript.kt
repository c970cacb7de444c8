/*
 * Stops a man facing front, registers him with the area and idles him for a random time. When the
 * timer finishes uncancelled, or a propagated event arrives, planRoute sends him on a route from
 * his current position to a destination picked by menController.
 */
package app.config.flags

import app.man.script.Man
import app.man.script.ManRouteScript
import app.man.script.ManScript
import app.random.RandomUtils
import app.script.MotionTween
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent

class StopWalkScript(private val area: Disposable, man: Man) : ManScript(man) {

    override fun onStart() {
        val display = man.getManBody()
        display.setArmature("Front")
        display.requireArmature().getAnimationState().play("default")

        area.addMan(man)

        val idleTimer = IdleTimer(man)
        // Picks 20 to 120 seconds and turns it into the millisecond units that IdleTimer subtracts
        // each tick.
        idleTimer.duration = RandomUtils.randomLong(20L, 120L) * 1000L
        idleTimer.finishDispatcher.addListener(object : ObjectEventListener<Any?> {
            override fun onEvent(o: Any?) {
                val event = o as MotionTween.FinishEvent
                if (event.script.cancelled) return
                planRoute()
            }
        })
        runSubScript(idleTimer)
    }

    private fun planRoute() {
        val spawner = area.streetLife.menController
        // Unregistering first stops the departing man from counting as an obstacle in
        // computeSpawnX.
        area.removeMan(man)
        val location = StopPoint(area)
        location.x = man.worldX
        location.z = man.worldZ
        val destination = spawner.randomiseRouteFinish(man, location)
        val route = spawner.pathFinder.findRoute(location, destination)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }

    override fun onEventPropagated(e: PixiEvent) {
        planRoute()
    }
}
