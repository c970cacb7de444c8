package yo.lib.gl.effect.sheep

import gl.particles.Projection2
import landscape2.Landscape
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A flock of grazing sheep in [container], each made by the [ActorFactory] and spread over
 * random points of the [area]. Area units are multiplied by [vectorScale] to give screen
 * coordinates; the [projector] turns the screen y into depth.
 */
class SheepFlock(val landscape: Landscape, val container: DisplayObjectContainer, val area: SheepArea) {
    interface ActorFactory {
        fun create(): Sheep
    }

    private var factory: ActorFactory? = null
    var projector: Projection2? = null
        private set
    var vectorScale = 1f
    val sheep = ArrayList<Sheep>()
    private val point = FloatArray(2)

    fun setActorFactory(value: ActorFactory) {
        factory = value
    }

    fun setProjector(value: Projection2) {
        projector = value
    }

    /** Adds [count] sheep at random points of the pasture. */
    fun populate(count: Int) {
        val f = checkNotNull(factory)
        for (i in 0 until count) {
            val s = f.create()
            area.randomPoint(point)
            s.placeAt(point[0], point[1])
            s.isZOrderUpdateEnabled = true
            container.addChild(s)
            sheep.add(s)
        }
    }

    fun dispose() {
        for (s in sheep) {
            if (!s.isDisposed) s.dispose()
        }
        sheep.clear()
    }
}
