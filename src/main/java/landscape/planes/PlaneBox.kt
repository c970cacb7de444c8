/*
 * Keeps a list of the planes in this sky part, spawns them while the sky is not overcast, and
 * clears them when it turns overcast. Planes add themselves to the list when built and leave it on
 * dispose. Sky-model deltas switch the active state, and updateLayout does the spawning that those
 * deltas and activation schedule. While the view plays, a refresh timer may add another plane on
 * each tick. Colour updates are passed to every plane on air, light or full context changes.
 */
package landscape.planes

import app.telemetry.CrashReporting
import app.time.Timer
import app.core.Log2
import app.core.Size
import gradient.SkyDebugInfo
import landscape.LandscapeDelta
import random.RandomSource
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import app.sky.ClassicSky
import app.sky.Sky
import app.sky.SkyPart
import app.random.RandomUtils

class PlaneBox(sky: Sky) : SkyPart(sky) {
    val classicSky: ClassicSky
        get() = sky as ClassicSky

    private val refreshTimer: Timer = Timer(60000)
    private val refreshListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            if (stage == null) {
                CrashReporting.report(IllegalStateException("getStage() is null"))
                return
            }
            // Chance per refresh tick is 1 with at most one plane in the list, and 0.25 with more.
            val factor = computeSpawnFactor()
            if (RandomSource.Default.nextFloat() < factor) {
                if (this@PlaneBox.width.isNaN()) {
                    // No plane while the width is not known yet
                } else {
                    createPlane()
                }
            }
        }
    }
    private var active: Boolean = false
    private var pendingUpdate = false
    private val planes = ArrayList<Plane>()
    val planeCount get() = planes.size
    private val randomizer = ProjectileBounds(this).apply {
        this.setAngle(Size(2F, 5F))
    }

    fun spawnPlaneNow() {
        createPlane()
    }

    fun addPlane(plane: Plane) {
        planes.add(plane)
    }

    fun removePlane(plane: Plane) {
        val index = planes.indexOf(plane)
        if (index == -1) {
            Log2.log("planeRemoved(), plane not found")
            return
        }
        planes.removeAt(index)
    }

    private val isClear: Boolean
        get() = !skyModel.isOvercast

    private fun computeSpawnFactor(): Float {
        return if (planes.size > 1) 0.25F else 1F
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val sd = e.delta as SkyDebugInfo
        val clear = isClear
        // Going overcast removes every plane. Clearing sets pendingUpdate and invalidates, so
        // updateLayout spawns planes later.
        if (active != clear) {
            active = clear
            if (!active) {
                removeAllPlanes()
            } else {
                pendingUpdate = true
                invalidate()
            }
        }
        if (!active) return
        val delta: LandscapeDelta = sd.contextDelta ?: return
        if (delta.all || delta.air || delta.light)
            updatePlanes();
    }

    private fun removeAllPlanes() {
        // Always takes index 0, because each dispose removes that plane from the list through
        // removePlane.
        while (planes.size != 0) {
            planes.get(0).dispose()
        }
    }

    private fun trySpawnPlanes() {
        val rnd = RandomSource.Default
        // 20% of the time nothing spawns. Otherwise there is a 30% chance of two planes and else
        // one, each seeked to a random progress so that it starts mid-flight.
        if (rnd.nextFloat() < 0.2F) {
            return
        }
        val num = if (rnd.nextFloat() < 0.3F) 2 else 1
        repeat(num) {
            createPlane().seek(rnd.nextFloat())
        }
    }

    private fun createPlane(): Plane {
        val plane = Plane(this)
        plane.setPath(randomizer.projectTrajectory())
        val rnd = RandomSource.Default
        // The trace length of 100–500 is set before setScale, so the updateOffset run by setScale
        // uses the new trace width.
        plane.trace.setSize(100f + rnd.nextFloat() * 400f, plane.trace.getHeight())
        plane.setScale(RandomUtils.range(0.4f, 0.8f) * 1.4f)
        // Gives a speed of 10 to 25 units per second.
        plane.setSpeed(10f + rnd.nextFloat() * 15f)
        plane.setFlying(true)
        addChild(plane.container)
        return plane
    }

    private fun updatePlanes() {
        for (plane in planes) {
            plane.updateColors()
        }
    }

    override fun doDispose() {
        removeAllPlanes()
        refreshTimer.stop()
        super.doDispose()
    }

    override fun onPlayChanged(play: Boolean) {
        for (plane in planes) {
            plane.setFlying(play)
        }
        if (play) {
            refreshTimer.start()
            // The listener is attached only while playing, so no timed spawns happen when paused.
            refreshTimer.onTick.add(refreshListener)
        } else {
            refreshTimer.stop()
            refreshTimer.onTick.remove(refreshListener)
        }
    }

    override fun onActiveChanged(isEnabled: Boolean) {
        if (!isEnabled) return
        active = isClear
        pendingUpdate = active
        removeAllPlanes()
        invalidate()
    }

    override fun updateLayout() {
        if (pendingUpdate) {
            // Cleared first, so one invalidation spawns at most once.
            pendingUpdate = false
            if (active) {
                trySpawnPlanes()
            }
        }
    }
}
