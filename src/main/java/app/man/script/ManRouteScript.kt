/*
 * Walks a man along a list of street locations by consuming the list from the front. onStart calls
 * onExit on every location and may attach heart bubbles. It then pops the first location unless
 * autoAdvance is set, and calls startNextPathSegment2. That method picks one sub-script from the
 * current stop and the next waypoint and registers a listener on it. When the sub-script finishes,
 * the listener pops the head, calls onEnter and either loops back or hands the last location to
 * runSegment. doFinish stops the animation and, unless cancelled, calls exited when the route ends
 * at anchor 1 or 2.
 */
package app.man.script

import app.core.DebugFlags
import app.core.Log2 as Log
import app.script.MotionTween
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import app.street.Avenue
import app.street.SpawnSource
import app.street.Street
import app.street.StreetLocation
import walk.SegmentWalk

/**
 * path is the caller's own list, so the caller sees it emptied as the route advances.
 */
class ManRouteScript(man: Man, val path: ArrayList<StreetLocation>) : ManScript(man) {
    private val doorwayListener: DoorwayListener = DoorwayListener(man)
    private val gateListener: PathStepListener = PathStepListener(man)
    private val walkListener: WalkListener = WalkListener(man)
    /**
     * Each listener removes itself from the finished sub-script on the first event, so one
     * instance can serve every segment it is used for.
     */
    private val streetListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as MotionTween.FinishEvent)
        }

        fun handle(e: MotionTween.FinishEvent) {
            val t = e.script
            t.finished.remove(this)
            if (t.cancelled) return

            // removeAt throws on an empty list. startNextPathSegment2 returns before starting any
            // sub-script when path is empty, so a head exists here.
            val nextLocation = path.removeAt(0)
            nextLocation.onEnter()
            // On the last waypoint, control goes to that location's own action through runSegment.
            if (path.size == 0) {
                runSegment(nextLocation)
                return
            }
            man.setStop(nextLocation)
            startNextPathSegment2()
        }
    }

    /**
     * Registered only on the script that leads the man away from a SpawnSource stop.
     */
    private val avenueListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as MotionTween.FinishEvent)
        }

        fun handle(e: MotionTween.FinishEvent) {
            val t = e.script
            t.finished.remove(this)
            if (t.cancelled) return
            onDoorwayFinished()
        }
    }
    /**
     * Recomputed in onStart from the last location's anchor.
     */
    private var shouldExit: Boolean = true
    /**
     * When set, the first location is not popped, and the man heads for it from his current stop.
     */
    private var autoAdvance: Boolean = false

    fun setAutoAdvance(autoAdvance: Boolean) {
        this.autoAdvance = autoAdvance
    }

    override fun doFinish() {
        if (!man.isDisposed) {
            man.body.stopAnimation()
        }

        // A cancelled route stops the animation but never reports the man as exited.
        if (cancelled) return

        if (shouldExit) {
            man.exited()
        }
    }

    override fun onStart() {
        if (man.landscapeView.context.day.isNotableDate(2)) {
            // On that date, half of the routes get heart bubbles as the man's motion.
            if (RandomSource.instance.nextFloat() < 0.5) {
                val bubbles = HeartBubbles(man)
                man.setMotion(bubbles)
                bubbles.begin()
            }
        }
        // Every location gets onExit up front, and each is matched by onEnter when it is popped or
        // cleared.
        for (loc in path) {
            loc.onExit()
        }
        // On an empty path this throws IndexOutOfBoundsException, because init only logs the empty
        // case.
        val last = path.get(path.size - 1)
        // The man exits at the end when the route ends at anchor 1 or 2
        shouldExit = last.anchor == 2 || last.anchor == 1
        if (autoAdvance) {
            startNextPathSegment2()
            return
        }
        val location1 = path.removeAt(0)
        location1.onEnter()


        // The identity check skips setStop when the man already stands at this location.
        if (man.currentStop !== location1) {
            man.setStop(location1)
        }
        startNextPathSegment2()
    }

    private fun runSegment(nextLocation: StreetLocation) {
        man.setStop(nextLocation)
        // If the location has no action, the route finishes there. Otherwise the location's action
        // is run on the man.
        val gridScript = nextLocation.createActionFor(man)
        if (gridScript != null) {
            man.runScript(gridScript)
            return
        }
        finish()
    }

    private fun onDoorwayFinished() {
        val nextLocation2 = path.removeAt(0)
        nextLocation2.onEnter()
        man.setStop(nextLocation2)
        if (path.size == 0) {
            Log.log("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            return finish()
        }
        startNextPathSegment2()
    }

    /**
     * Tries these cases in order: the current stop is a SpawnSource, the next waypoint is a
     * SpawnSource, the stop is on a Street with a known x, the stop is on an Avenue, then a
     * straight walk along z or x. If none applies, it returns without starting a sub-script.
     */
    private fun startNextPathSegment2() {
        if (path.size == 0) {
            Log.log("startNextPathSegment(), path is empty")
            return
        }
        if (!man.streetLife.attached) {
            val msg = "StreetLife is not attached, man=" + man + ", man.parent=" + man.parent
            // In strict mode this is fatal. Otherwise it is only logged, and the route continues.
            if (DebugFlags.strict) {
                throw IllegalStateException(msg)
            }
            Log.log(msg)
        }
        val wp = path.get(0)
        val dp = man.currentStop
        if (dp is SpawnSource) {
            // The spawn source's own path script is preferred. A Walker clamped to the waypoint's
            // z is the fallback.
            val pathSegment2 = dp.getPathPoint(man, wp.z)
            val script = if (pathSegment2 != null) pathSegment2 else {
                val pathSegment = Walker(man)
                pathSegment.setTargetZ(wp.z)
                pathSegment.clampToTarget = true
                pathSegment
            }
            script.finished.add(avenueListener)
            runSubScript(script)
            return
        }
        if (wp is SpawnSource) {
            // An active spawn source replaces the rest of the route with one random entrance on
            // its street. Direction 1 requests side 1, and any other direction requests side 2.
            // The recursive call then plans from that entrance.
            if (wp.isActive) {
                for (loc in path) {
                    loc.onEnter()
                }
                path.clear()
                val nextSegment2 = wp.road as Street
                val parent2 = man.streetLife.menController
                    .randomiseStreetEntrance(nextSegment2, if (man.direction != 1) 2 else 1)
                path.add(parent2)
                startNextPathSegment2()
                return
            }
            // An inactive spawn source must supply an action, or checkNotNull throws. The route
            // hands over without popping the waypoint.
            val grid = checkNotNull(wp.createActionFor(man))
            man.runScript(grid)
            return
        }
        if (dp != null && dp.road is Street) {
            val segment = dp.road as Street
            var x = wp.x
            if (wp.road is Avenue) {
                val street = wp.road as Avenue
                // A waypoint on an avenue with no x takes the avenue's x at the man's current z.
                if (x.isNaN()) {
                    x = street.interpolate(man.worldZ, wp.direction)
                }
            }
            // If x is still NaN, the checks below run instead of a street walk.
            if (!x.isNaN()) {
                val script = SegmentWalk(man, segment)
                script.reverse = wp.anchor == 1 ||
                        wp.anchor == 2
                script.setAnchor(wp.anchor)
                script.setTargetX(x)
                script.clampToTarget = true
                script.finished.add(doorwayListener)
                runSubScript(script)
                return
            }
        }
        if (dp != null && dp.road is Avenue) {
            val street2 = dp.road as Avenue
            var z = wp.z
            if (wp.road is Street) {
                val segment2 = wp.road as Street
                if (z.isNaN()) {
                    z = segment2.getZ()
                }
            }
            // For example, with worldZ 10 and target z 20 the direction is 3. An equal z gives 4.
            // The direction is set before interpolate so the crossing's x uses it.
            val dir = if (z > man.worldZ) 3 else 4
            man.direction = dir
            val script2 = StreetCrossingBehavior(man, street2)
            script2.targetZ = z
            script2.targetX = street2.interpolate(z, man.direction)
            script2.blocked = true
            script2.finished.add(gateListener)
            runSubScript(script2)
            return
        }
        if (man.worldZ != wp.z && !wp.z.isNaN()) {
            // When both coordinates differ and are known, the route stops here without a
            // sub-script.
            if (man.worldX != wp.x && !wp.x.isNaN()) {
                Log.log("both z and x do not match")
                return
            }
            val script = Walker(man)
            script.clampToTarget = true
            checkNotNull(dp)
            // wp.z is known in this branch, so it is always the target. checkNotNull still
            // requires a current stop.
            script.setTargetZ(if (wp.z.isNaN()) dp.z else wp.z)
            script.finished.add(walkListener)
            runSubScript(script)
            return
        }
        // The x-only walk is finished through streetListener.
        if (man.worldX != wp.x && !wp.x.isNaN()) {
            if (man.worldZ != wp.z && !wp.z.isNaN()) {
                Log.log("both z and x do not match")
                return
            }
            val script3 = Walker(man)
            script3.clampToTarget = true
            checkNotNull(dp)
            script3.setTargetX(if (wp.x.isNaN()) dp.x else wp.x)
            script3.finished.add(streetListener)
            runSubScript(script3)
            return
        }
    }

    /**
     * Runs after a SegmentWalk. If the waypoint's z is known and still differs, a Walker first
     * closes that gap through WalkListener, and only then is the waypoint popped.
     */
    inner class DoorwayListener(private val man: Man) : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as MotionTween.FinishEvent)
        }

        fun handle(e: MotionTween.FinishEvent) {
            val t = e.script
            t.finished.remove(this)
            if (t.cancelled) return
            if (man.isDisposed) return

            val loc = path.get(0)
            if (man.worldZ != loc.z && !loc.z.isNaN()) {
                val motion: Walker = Walker(man)
                motion.clampToTarget = true
                var targetZ = loc.z
                if (targetZ.isNaN()) {
                    val dp = man.currentStop
                    if (dp == null) throw IllegalStateException("Required value was null.")
                    targetZ = dp.z
                }
                motion.setTargetZ(targetZ)
                motion.finished.add(walkListener)
                runSubScript(motion)
                return
            }
            val nextLocation = path.removeAt(0)
            nextLocation.onEnter()
            if (path.size == 0) {
                runSegment(nextLocation)
                return
            }
            man.setStop(nextLocation)
            startNextPathSegment2()
        }
    }

    /**
     * Runs after an avenue crossing. It pops the reached waypoint and continues unless the man is
     * disposed.
     */
    inner class PathStepListener(private val man: Man) : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as MotionTween.FinishEvent)
        }

        fun handle(e: MotionTween.FinishEvent) {
            val t = e.script
            t.finished.remove(this)
            if (t.cancelled) return
            if (man.isDisposed) return

            val nextLocation3 = path.removeAt(0)
            nextLocation3.onEnter()
            if (path.size == 0) {
                runSegment(nextLocation3)
                return
            }
            man.setStop(nextLocation3)
            startNextPathSegment2()
        }
    }

    /**
     * Runs after a straight Walker along z, including the extra z walk started by DoorwayListener.
     */
    inner class WalkListener(private val man: Man) : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            handle(event as MotionTween.FinishEvent)
        }

        fun handle(e: MotionTween.FinishEvent) {
            val t = e.script
            t.finished.remove(this)
            if (t.cancelled) return

            val nextLocation3 = path.removeAt(0)
            nextLocation3.onEnter()
            if (path.size == 0) {
                runSegment(nextLocation3)
                return
            }
            man.setStop(nextLocation3)
            startNextPathSegment2()
        }
    }

    init {
        // An empty route is only logged here, and onStart still fails on it.
        if (path.size == 0) {
            Log.log("ManRouteScript(), route is empty")
        }
    }
}
