/*
 * Manages ghost actors placed on a fixed set of vector points. Each ghost claims a free point and
 * releases it when its listener fires. Ordinary ghosts are capped at four at a time. A separate
 * death ghost is shown only while notable date 1 is active and the context is visible, and that
 * same condition switches the delay range to the fast one. Any event from the death ghost removes
 * it and re-checks whether it should reappear.
 */
package app.street

import app.actor.GhostActor
import app.core.Log2
import app.core.Size
import landscape.LandscapeDelta
import landscape2.OptionalVector3
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import app.random.RandomUtils

class GhostSpawner(streetLife: StreetLife) : ScriptedSpawner(streetLife) {
    /**
     * This must be set before onBeforeStart, which sizes pointsTaken from it.
     */
    lateinit var vectorPoints: Array<OptionalVector3>
    /**
     * It counts live ordinary ghosts, rising in spawnGhost2 and falling in the onDeathGhost
     * listener.
     */
    private var spawnCount = 0
    private var deathGhost: GhostActor? = null
    private val deathListener = onDeathGhost()
    private val ghostListener = onGhostEvent()
    /**
     * Each slot holds the ghost occupying the vector point at the same index, or null when the
     * point is free.
     */
    private lateinit var pointsTaken: Array<GhostActor?>

    private fun spawnDeath() {
        // Only one death ghost may exist, and a second spawn throws.
        if (deathGhost != null) error("death is not null")
        val displayObject = streetLife.actorsSpriteTree.getDisplayObject("DeathSymbol")
        val result = GhostActor(streetLife.landscapeView, displayObject, "death")
        result.isZOrderUpdateEnabled = true
        result.identityVolumeZ = 805 * streetLife.landscapeScale
        streetLife.actorsContainer.addChild(result)
        result.dispatcher.add(ghostListener)
        val projector = streetLife.landscapeView.projector
        val landscapeScale = streetLife.landscapeScale
        // This throws if every point is taken.
        val point = checkNotNull(takeFreePoint(result))
        var z = 0f
        result.worldX = point.offsetX * landscapeScale
        // A NaN height means the point has no y value, so it falls back to 0.
        z = if (point.offsetY.isNaN()) 0f else point.offsetY * landscapeScale
        result.worldY = z
        result.worldZ = projector.depthAt(point.offsetZ * landscapeScale)
        val random = RandomSource
        result.direction = if (!(random.nextDouble() < 0.5)) 2 else 1
        // The duration ranges from 10000 to 25000.
        result.duration = (1000L * (random.nextDouble() * 15 + 10)).toFloat()
        // The death ghost is drawn at double size at night.
        result.scale = (if (streetLife.context.momentModel.isNight) 2.0 else 1.0).toFloat()
        result.start()
        deathGhost = result
    }

    private fun spawnGhost2() {
        Log2.info("spawnGhost()")
        spawnCount++
        val landscape = streetLife.landscapeView
        val landscapeScale = streetLife.landscapeScale
        val sprite = if (RandomSource.nextDouble() < 0.5) "Ghost2Symbol" else "Ghost1Symbol"
        val actor = GhostActor(landscape, streetLife.actorsSpriteTree.getDisplayObject(sprite), "ghost")
        actor.autodispose = true
        actor.setAlphaLevel(0.1f)
        actor.faceTinted = false
        actor.bodyTinted = false
        actor.isZOrderUpdateEnabled = true
        actor.identityVolumeZ = 805 * streetLife.landscapeScale
        actor.duration = 15000.0f
        val point = checkNotNull(takeFreePoint(actor))
        var z = 0.0f
        actor.worldX = point.offsetX * landscapeScale
        z = if (point.offsetY.isNaN()) 0.0f else point.offsetY * landscapeScale
        actor.worldY = z
        actor.worldZ = checkNotNull(actor.projector).depthAt(point.offsetZ * landscapeScale)
        streetLife.actorsContainer.addChild(actor)
        // Ordinary ghosts use deathListener, which clears them up when they fire an event.
        actor.dispatcher.add(deathListener)
        actor.start()
    }

    private fun takePoint(index: Int, ghost: GhostActor?) {
        // An occupied slot is only logged, and the new ghost still overwrites it.
        if (pointsTaken[index] != null) {
            Log2.warning("GhostsController.takePoint(), point already taken, index=$index, ghost=$ghost")
        }
        pointsTaken[index] = ghost
    }

    private fun takeFreePoint(ghost: GhostActor?): OptionalVector3? {
        val index = findFreePoint()
        return if (index == -1) {
            null
        } else {
            val point = vectorPoints[index]
            takePoint(index, ghost)
            point
        }
    }

    private fun updateDeathState() {
        val context = streetLife.context
        val show = context.day.isNotableDate(1) && context.isVisible()
        // When the current state already matches, nothing changes.
        if (show == (deathGhost != null)) {
            return
        }
        if (show) {
            spawnDeath()
        } else {
            removeDeathGhost()
        }
    }

    private fun updateTimeRange() {
        delayRange = slowGhostRange
        val context = streetLife.context
        if (context.day.isNotableDate(1) && context.isVisible()) {
            delayRange = fastGhostRange
        }
    }

    private fun removeDeathGhost() {
        val ghost = deathGhost ?: return
        freePoint(ghost)
        if (ghost.parent != null) {
            streetLife.actorsContainer.removeChild(ghost)
        }
        ghost.dispatcher.remove(ghostListener)
        ghost.dispose()
        deathGhost = null
    }

    // Searches from a random index, wrapping around to the start
    private fun findFreePoint(): Int {
        // After a full loop the index is back where it started. For example, with 3 points
        // starting at 1 and all taken, it checks 1, 2 and 0 and then returns -1.
        var index = RandomUtils.randomIndex(vectorPoints)
        val l = vectorPoints.size
        for (i in 0 until l) {
            if (pointsTaken[index] == null) {
                return index
            }
            if (++index == l) {
                index = 0
            }
        }
        return if (pointsTaken[index] != null) -1 else index
    }

    private fun freePoint(ghost: GhostActor?) {
        val l = pointsTaken.size
        var i = 0
        while (i < l) {
            // Slots are matched by equality, and the first match is the only one cleared.
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
            ++i
        }
    }

    override fun canRun(): Boolean {
        streetLife.context
        // This returns false whatever the context holds.
        return false
    }

    override fun onPrepare() {
        if (deathGhost != null) {
            removeDeathGhost()
        }
    }

    override fun onContextChanged(delta: LandscapeDelta) {
        // Only a full change or a day change can flip the notable-date condition.
        if (delta.all || delta.day) {
            updateTimeRange()
            updateDeathState()
        }
    }

    override fun getTargetCount(): Int {
        return 1
    }

    override fun spawnOne(quick: Boolean) {
        // No more than four ordinary ghosts are spawned at once.
        if (spawnCount < 4) {
            spawnGhost2()
        }
    }

    override fun onBeforeStart() {
        // This must run before any spawn, because takePoint and findFreePoint index into it.
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateTimeRange()
        updateDeathState()
    }

    /**
     * This listener is attached to the death ghost. Any event frees and disposes it, then
     * re-evaluates the condition, which can spawn a new death ghost straight away.
     */
    private inner class onGhostEvent : ObjectEventListener<Any> {
        fun onGhostEvent(event: ActorEvent) {
            freePoint(deathGhost)
            removeDeathGhost()
            updateDeathState()
        }

        override fun onEvent(o: Any) {
            onGhostEvent(o as ActorEvent)
        }
    }

    /**
     * This listener is attached to ordinary ghosts. On any event it unsubscribes, disposes the
     * actor, releases its point and lowers the count.
     */
    private inner class onDeathGhost : ObjectEventListener<Any> {
        fun onDeathGhost(event: ActorEvent) {
            val actor = event.actor as GhostActor
            actor.dispatcher.remove(this)
            actor.dispose()
            freePoint(actor)
            spawnCount--
        }

        override fun onEvent(o: Any) {
            onDeathGhost(o as ActorEvent)
        }
    }

    companion object {
        /**
         * The fast range fixes the delay at 1000, while the slow range spans 60000 to 240000.
         */
        private val fastGhostRange = Size(1000f, 1000f)
        private val slowGhostRange = Size(60000f, 240000f)
    }
}
