/*
 * Runs a scene in which the spine actor flies a kite: a textured quad, a tether rope and two free
 * tail ropes, all landscape actors built in onPrepare and given physics shapes by setupRopes. run
 * queues a state sequence that ends in state 2000, which builds the rope physics and grows the
 * joint lengths over five seconds. After hour 18, onIdle queues state 2001, which shrinks the
 * joints, tears the physics down and eases the kite toward the center_obj attachment. update2
 * drives both ramps every frame and, while ropes exist, applies wind, pins the tether to the
 * object_l attachment and torques the kite. States below 2000 go to the base scene, and each
 * created actor is tracked so finish can dispose it.
 */
package app.grandpa

import math.MathUtils
import app.spine.SpineActor
import color.ColorTransform
import gl.particles.Vector2
import rs.lib.mp.pixi.RenderBatch as Convex
import rs.lib.mp.pixi.StrokeBatch as Path
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import app.core.DirectionUtils
import app.core.FlagSimulator
import app.core.DebugFlags
import app.core.Log2
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKite(controller: AnimalActor, actor: SpineActor, seed: Int) :
    AbstractHomeScene("grandpa_kite", controller, actor, seed) {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor

    /**
     * Guards setupRopes against building the physics twice; resetRopes clears it so the next state
     * 2000 builds the ropes again.
     */
    private var ropesBuilt = false

    /**
     * Every actor made in onPrepare, used each frame to copy the scene's color transform and
     * disposed in finish.
     */
    private val actors = mutableListOf<LandscapeActor>()

    init {
        setFlag(1)
    }

    /**
     * Gives the kite a convex physics shape, then lays the tether and both tail ropes out from the
     * kite's bottom vertex, which is points[2] at (0, 60) in kite space.
     */
    private fun setupRopes() {
        if (ropesBuilt) return
        ropesBuilt = true

        val kiteBatch = kiteActor.content as Convex

        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val centerPos = getAttachmentPosition("object_l")
        val kiteLocalPos = kiteActor.worldPositionXY
        // The bottom vertex is rotated by the kite's rotation and offset by its world position, so
        // the ropes start where the kite is drawn now.
        val handPos = kiteBatch.points[2]
        val handWorldPos = kiteLocalPos.plus(handPos.rotated(kiteActor.rotation))

        val ropeBatch = ropeActor.content as Path
        // Fifteen points evenly spaced from the hand to the kite; t = i / 14 puts point 0 at
        // centerPos and point 14 exactly on handWorldPos.
        for (i in 0 until 15) {
            val t = i / 14f
            ropeBatch.points[i] = centerPos.plus(handWorldPos.minus(centerPos).times(t))
        }
        ropeActor.isVisible = true
        // The returned joint ids are kept so that applyJointLengthFactor can scale them and
        // resetRopes and finish can drop them.
        joints.addAll(ropeActor.addRopeShape(ropeBatch.getLength(), 0.1f, Vector2(0f, 10f), 0f, true, true))
        kiteActor.addJointBall(ropeActor, 0, 14, kiteBatch.points[2], Vector2(0f, 0f))

        val freeRope1 = freeRopeActor1.content as Path
        // Both tail ropes start collapsed on the kite's bottom vertex, with twice the tether's
        // length, and the simulation lets them fall out from there.
        freeRope1.points.fill(handWorldPos)
        freeRopeActor1.isVisible = true
        joints.addAll(freeRopeActor1.addRopeShape(
            ropeBatch.getLength() * 2f, 0.1f,
            Vector2(0f, 18f),
            1.3f, true
        ))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteBatch.points[2], Vector2(0f))

        val freeRope2 = freeRopeActor2.content as Path
        freeRope2.points.fill(handWorldPos)
        freeRopeActor2.isVisible = true
        joints.addAll(freeRopeActor2.addRopeShape(
            ropeBatch.getLength() * 2f, 0.1f,
            Vector2(0f, 12f),
            1.3f, true
        ))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteBatch.points[2], Vector2(0f))
    }

    /**
     * Undoes setupRopes by clearing the joint ids, removing every physics shape and hiding the
     * ropes. The kite stays visible.
     */
    private fun resetRopes() {
        joints.clear()

        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()

        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false

        ropesBuilt = false
    }

    /**
     * Ids as returned by addRopeShape; applyJointLengthFactor passes each one to the physics layer
     * as a Long.
     */
    private val joints = mutableListOf<Number>()

    /**
     * Scales every stored joint; factor 0 gives fully shortened joints and factor 1 gives full
     * length.
     */
    private fun applyJointLengthFactor(factor: Float) {
        val physics = FlagSimulator.SimulatorHolder.getInstance().getPhysics()
        for (j in joints) {
            physics.setJointLengthFactor(j.toLong(), factor)
        }
    }

    override fun setState2(state: Int, count: Int) {
        if (DebugFlags.enabled && isLogEnabled) Log2.i("===${actor.name}.setState(${getStateName(state)}, $count)")
        // States below 2000 belong to the base scene; only 2000 to 2002 are handled here, and each
        // resets elapsedTime where update2 ramps on it.
        if (state < 2_000) {
            super.setState2(state, count)
            return
        }
        stateValue = state
        stateArg = count
        when (state) {
            // Builds the ropes with zero joint length so update2 can grow them from nothing.
            2_000 -> {
                elapsedTime = 0f
                setupRopes()
                applyJointLengthFactor(0f)
                playAnimation(0, "stand", true)
            }

            2_001 -> {
                elapsedTime = 0f
                playAnimation(0, "stand", true)
            }

            // Shows the kite, then hands over to base state 3.
            2_002 -> {
                kiteActor.isVisible = true
                super.setState2(3, 0)
            }
        }
    }

    override fun onPrepare() {
        super.onPrepare()

        // A kite quad 44 wide and 93 tall, with its bottom tip 60 below the origin.
        val vertices = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f),
        )
        // The texture coordinates follow the vertices: u = (x + 22) / 44 and v = (y + 33) / 93, so
        // the side vertices at y = 0 get v = 33 / 93, about 0.3548.
        val uvs = arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 0.3548387f),
            Vector2(0.5f, 1f),
            Vector2(0f, 0.3548387f),
        )
        val kiteBatch = Convex()
        kiteBatch.color = 0x00FFFFFF
        kiteBatch.points = vertices
        kiteBatch.transformedPoints = uvs
        kiteActor = LandscapeActor(landscapeView, kiteBatch)
        actor.addChild(kiteActor)
        actors += kiteActor
        kiteActor.isZOrderUpdateEnabled = true
        kiteActor.isVisible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = actor.worldX
        // This puts the kite's bottom tip at world y -300, since -300 - 60 gives a kite origin of
        // -360.
        kiteActor.worldY = -300f - kiteBatch.points[2].coords[1]
        kiteActor.worldZ = actor.worldZ
        kiteActor.rotation = 0f

        // A placeholder vertical line going up from 50 above the actor in steps of 20; setupRopes
        // overwrites it before the rope is shown.
        val ropePoints = (0 until 15).map { i ->
            Vector2(actor.worldX, actor.worldY - 50f - i * 20f)
        }
        val ropeBatch = Path()
        ropeBatch.color = 0x00FFFFFF
        ropeBatch.thickness = 1f
        ropeBatch.subdivisions = 4
        ropeBatch.points = ropePoints.toTypedArray()
        ropeActor = LandscapeActor(landscapeView, ropeBatch)
        actor.addChild(ropeActor)
        actors += ropeActor
        ropeActor.isZOrderUpdateEnabled = true
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = actor.worldZ

        // The first tail hangs from the kite's bottom tip in steps of 36, and the second tail uses
        // steps of 24.
        val freeRopePoints1 = (0 until 8).map { i ->
            Vector2(kiteActor.worldX + kiteBatch.points[2].coords[0], kiteActor.worldY + kiteBatch.points[2].coords[1] + 36f * i)
        }
        val freeRopeBatch1 = Path(true)
        freeRopeBatch1.color = 0x00FFFFFF
        freeRopeBatch1.thickness = 4f
        freeRopeBatch1.subdivisions = 4
        freeRopeBatch1.points = freeRopePoints1.toTypedArray()
        freeRopeActor1 = LandscapeActor(landscapeView, freeRopeBatch1)
        actor.addChild(freeRopeActor1)
        actors += freeRopeActor1
        freeRopeActor1.isZOrderUpdateEnabled = true
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = actor.worldZ

        val freeRopePoints2 = (0 until 8).map { i ->
            Vector2(kiteActor.worldX + kiteBatch.points[2].coords[0], kiteActor.worldY + kiteBatch.points[2].coords[1] + 24f * i)
        }
        val freeRopeBatch2 = Path(true)
        freeRopeBatch2.color = 0x00FFFFFF
        freeRopeBatch2.thickness = 4f
        freeRopeBatch2.subdivisions = 4
        freeRopeBatch2.points = freeRopePoints2.toTypedArray()
        freeRopeActor2 = LandscapeActor(landscapeView, freeRopeBatch2)
        actor.addChild(freeRopeActor2)
        actors += freeRopeActor2
        freeRopeActor2.isZOrderUpdateEnabled = true
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = actor.worldZ

        // Loads the kite sprite tree from the landscape's assets; RopeSetupCallback is given the
        // task and the three batches.
        val task = SpriteTreeDiskLoadTask(landscapeView.landscape.getRenderer(), "${landscapeView.landscape.getAssetsPath()}/kite", 4)
        task.onFinishSignal.add(RopeSetupCallback(task, kiteBatch, freeRopeBatch1, freeRopeBatch2))
        task.start()
    }

    override fun getNextSceneInRandomRnd(): Int {
        return 0
    }

    override fun finish() {
        super.finish()
        joints.clear()
        actors.forEach { it.dispose() }
        actors.clear()
        villagerController.onSceneFinished()
    }

    override fun onIdle() {
        // The evening branch is the only one that queues state 2001, which reels the kite in.
        if (app.time.TimeUtils.getHour(landscapeView.context.moment.localTime) > 18f) {
            startFallbackAnim(8)
            addCmd(14, 2)
            startFallbackAnim(2_001)
            startFallbackAnim(18)
            startFallbackAnim(500)
            startFallbackAnim(5)
        } else {
            startFallbackAnim(9)
            addCmd(14, 9)
            addCmd(14, 3)
        }
    }

    override fun run() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With flag 1, set in init, the actor first jumps to route node 2, using the node's second
        // coordinate as worldZ.
        if (hasFlag(1u)) {
            val ro = route.getNode(2)
            val point = ro.getPosition()
            actor.worldX = point.coords[0]
            actor.worldZ = point.coords[1]
            startFallbackAnim(2_002)
        } else {
            startFallbackAnim(18)
            startFallbackAnim(2_002)
            startFallbackAnim(501)
        }
        addCmd(502, 0)
        // Every path ends by queuing state 2000, so the ropes are built after the kite has been
        // shown.
        startFallbackAnim(2_000)
        super.run()
    }

    private var elapsedTime = 0f

    override fun update2(dt: Long) {
        super.update2(dt)

        // dt is in milliseconds; for example, 16 ms gives tt = 0.016 s.
        val tt = dt / 1000f
        when (state2) {
            2_000 -> {
                elapsedTime += tt
                // Clamped ramp over five seconds; for example, elapsedTime 2.5 gives factor 0.5,
                // and anything past 5 stays at 1.
                applyJointLengthFactor(min(max(elapsedTime / 5f, 0f), 1f))
                moveWhile(tt, ConstantBoolean(elapsedTime >= 5f))
            }

            2_001 -> {
                elapsedTime += tt
                // The reverse ramp: 1 at the start and 0 from five seconds on, at which point the
                // physics is torn down just below.
                applyJointLengthFactor(1f - min(max(elapsedTime / 5f, 0f), 1f))

                if (ropesBuilt && elapsedTime >= 5f) {
                    resetRopes()
                }

                // Stays false while the ropes exist, so moveWhile only gets a true value once the
                // kite has settled.
                @Suppress("LocalVariableName") val P = AtomicReference<Boolean?>(false)

                if (!ropesBuilt) {
                    val centerPos = getAttachmentPosition("center_obj")
                    val targetAngle = MAX_KITE_ANGLE * -DirectionUtils.directionSign(actor.direction)
                    // Exponential easing toward the attachment: at tt = 0.016 the remaining gap is
                    // multiplied by exp(-0.064), about 0.938, each frame, independent of frame
                    // rate.
                    kiteActor.worldX = centerPos.coords[0] + (kiteActor.worldX - centerPos.coords[0]) * exp(-tt * 4f)
                    kiteActor.worldY = centerPos.coords[1] + (kiteActor.worldY - centerPos.coords[1]) * exp(-tt * 4f)
                    kiteActor.rotation = MathUtils.lerp(
                        targetAngle, kiteActor.rotation, exp(-tt * 4f))
                    // Settled means within 1 unit of the target on both axes and a rotation within
                    // 1 radian of zero.
                    P.set(abs(kiteActor.worldX - centerPos.coords[0]) < 1f && abs(kiteActor.worldY - centerPos.coords[1]) < 1f && abs(kiteActor.rotation - 0f) < 1f)
                }
                moveWhile(tt, BooleanRefGetter(P))
            }
        }

        if (ropesBuilt) {
            val wind = landscapeView.context.windSpeed
            val physics = FlagSimulator.SimulatorHolder.getInstance().getPhysics()
            // Wind is applied only along x, scaled by 50; for example, a wind speed of 2 gives
            // 100.
            val windSpeed = 50f * wind
            physics.setWind(this.landscapeView.landscape.getYoStage().physicsWorld, windSpeed, 0f)

            val centerPos = getAttachmentPosition("object_l")
            // Pins the first rope body to the hand every frame, so the tether follows the actor's
            // animation.
            physics.setBodyPosition(ropeActor.physicsBody.get(0).toLong(), centerPos.coords[0], centerPos.coords[1])

            val twistAngle = 90f
            // wrap the rotation into [-PI, PI)
            val wrapped = (kiteActor.rotation + PI.toFloat()) % (2f * PI.toFloat())
            val angle = (if (wrapped < 0f) wrapped + 2f * PI.toFloat() else wrapped) - PI.toFloat()
            // Torque is zero at angle 0 and at ±π/2 and grows toward the middle of each range; for
            // example, angle 0.3 gives 1.27 × 90, about 114.
            val finalAngle = angle.sign * (PI.toFloat() / 2f - abs(angle))
            kiteActor.applyTorque(twistAngle * finalAngle)
        } else if (state2 != 2_001) {
            val centerPos = getAttachmentPosition("center_obj")
            kiteActor.worldX = centerPos.coords[0]
            kiteActor.worldY = centerPos.coords[1]
            kiteActor.worldZ = actor.worldZ
            kiteActor.rotation = MAX_KITE_ANGLE * -DirectionUtils.directionSign(actor.direction)
        }

        // Keeps the kite and ropes tinted like the spine actor, for example under lighting
        // changes.
        actors.forEach { ColorTransform.copy(actor.content.requestColorTransform(), it.content.requestColorTransform()) }
    }

    companion object {
        // 40 degrees in radians
        private val MAX_KITE_ANGLE = 0.6981317f
    }
}
