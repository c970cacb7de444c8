package app.balloon

import app.core.Clock
import app.core.Log2
import app.flags.AppBuildInfo
import math.MathUtil
import color.ColorTransform
import gl.particles.Vector2
import kotlin.math.abs
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Balloon(
    private val host: BalloonFiesta,
    dob: DisplayObject
) : LandscapeActor(host.requiredContext, dob) {

    var visible: Boolean = false
        set(value) {
            field = value
        }

    var landed: Boolean = false
    private var dragOffset: Vector2? = null
    private var lift: Float = 0f
    private var lastSortZ: Float = 0f
    private var ascentSpeed: Float = 0f
    private var fireTime: Float = 0f
    private var lastTickTime = 0L

    private var targetWorldZ = Float.NaN
    var autoAltitude = false
    /** Set on the balloons of a fiesta, launched from below the area. */
    var launching = false
    /** Set by the fiesta: the balloon is placed through its projector and kept in screen units. */
    var followCamera = false
    var fixedToScreen = false

    /**
     * Every landscape context change reapplies wind and tint. Registered in doStageAdded and
     * removed in doStageRemoved, so no updates arrive while off stage.
     */
    private val eventListener = object : ObjectEventListener<Any> {
        override fun onEvent(o: Any) {
            onDeltaEvent(o as DeltaEvent)
        }

        private fun onDeltaEvent(value: DeltaEvent) {
            refreshWind(this@Balloon)
            refreshTint(this@Balloon)
        }
    }

    private val tintBuffer: FloatArray = ColorTransform.create()

    init {
        // The counter is shared by all balloons, so names are unique per process: balloon_1,
        // balloon_2, and so on.
        balloonCounter++
        name = "balloon_$balloonCounter"
        val container = container
        container.getChildByName("fireFlash_mc").isVisible = false
        isZOrderUpdateEnabled = true
        scale = host.balloonCount.toFloat()
        // This local shadows the scale property; width and height come from the measured dob
        // scale.
        val scale = Vector2()
        DisplayUtil.measureScale(dob, scale)
        width = scale.coords[0]
        height = scale.coords[1]
        lastTickTime = Clock.currentTimeMs()
        applyWind()
        isInteractive = true
    }

    companion object BalloonCompanion {
        private var balloonCounter = 0L
        private fun refreshWind(balloon: Balloon) {
            balloon.applyWind()
        }

        private fun refreshTint(balloon: Balloon) {
            balloon.applyTint()
        }
    }

    private fun removeSelf() {
        destroy()
    }

    private fun startDrag(event: PixiEvent) {
        val tmp = Vector2(event.x2, event.y2)
        checkNotNull(parent).globalToLocal(tmp, tmp)
        // Keeps the gap between the actor position and the touch point in parent coordinates, so
        // dragging does not snap the balloon to the finger.
        dragOffset = Vector2(screenX - tmp.coords[0], screenY - tmp.coords[1])
    }

    private fun stopDrag() {
        dragOffset = null
    }

    private fun dragTo(event: PixiEvent) {
        val o = dragOffset ?: return
        val tmp = Vector2(event.x2, event.y2)
        checkNotNull(parent).globalToLocal(tmp, tmp)
        setScreenX(tmp.coords[0] + o.coords[0])
        val halfHeight = height * dobScale
        val y = tmp.coords[1] + o.coords[1]
        // Only the downward position is clamped, to the area bottom plus height times dob scale.
        val maxY = host.area.y + host.area.height + halfHeight
        setScreenY(if (y > maxY) maxY else y)
    }

    private fun removeIfOrphaned() {
        if (parent == null) {
            Log2.logSevere("parent is missing")
        }
        destroy()
    }

    private fun applyWind() {
        val context = context

        var sx = context.windSpeed
        // The wind magnitude is floored at 2 so the balloon always drifts. Exactly zero wind
        // becomes -2. Example: sx = 3 gives vx = 3 + 9 = 12, capped at pixelRatio * 130.
        if (Math.abs(sx) < 2f) {
            sx = if (sx > 0f) 2f
            else -2f
        }
        vx = Math.abs(sx) + 1f * (sx * sx)
        val maxWind = landscapeView.scaleFactor * 130f
        if (vx > maxWind) {
            vx = maxWind
        }
        if (sx < 0) {
            vx = -vx
        }

        // Tilt in degrees is sx²/100, capped at 10 (sx = 20 gives 4°), and converted to radians
        // below.
        var rotation = (sx * sx) / 100f
        if (rotation > 10f) {
            rotation = 10f
        }
        if (sx < 0) {
            rotation = -rotation
        }
        this.rotation = (rotation * kotlin.math.PI / 180).toFloat()
    }

    private fun applyTint() {
        // Records the depth of this tint; tick retints only after worldZ drifts more than 100 from
        // it.
        lastSortZ = worldZ
        val context = context
        val container = container
        val body = container.getChildByName("body_mc")
        val sign = container.getChildByNameOrNull("sign_mc")
        val fire = container.getChildByName("fire_mc")
        val fireGlow = container.getChildByNameOrNull("fireGlow_mc")
        val fireFlash = container.getChildByName("fireFlash_mc")
        fireFlash.isVisible = fireTime != 0f
        var D = 0f
        val bodyCt = body.requestColorTransform()

        landscapeView.context.renderLayer(bodyCt, lastSortZ)
        if (fireTime != 0f) {
            // D stays 0 when fire is off, which also zeroes entry 3 of the flash transform below.
            val t = 1f * (1000f - fireTime)
            val tt = t.toDouble()
            D = if (tt <= 0.2) {
                MathUtil.mapRange(t, 0f, 0.2f, 0f, 1f)
            } else if (tt <= 0.4) {
                0.8f
            } else MathUtil.mapRange(t, 0.8f, 1f, 1f, 0f)
            ColorTransform.setTint(tintBuffer, 0xF5BE4B, 0.1f * D)
            ColorTransform.concat(bodyCt, tintBuffer)
        }
        // The light layer is rendered into tintBuffer, which is then shared by fire, fireGlow and
        // the flash.
        context.renderLayer(tintBuffer, lastSortZ, "light")
        //using fireFlash_mc as layers for combining light
        val fireFlashCt = fireFlash.requestColorTransform()
        //applying tint without combining, overwriting previous ct
        ColorTransform.copy(tintBuffer, fireFlashCt)
        fireFlashCt[3] = D
        fireFlash.applyColorTransform()

        fire.setColorTransform(tintBuffer)
        fireGlow?.setColorTransform(tintBuffer)
        body.applyColorTransform()
        sign?.setColorTransform(bodyCt)
    }

    override fun doMotion(event: PixiEvent) {
        event.stopped = false
        // Actions: 0 starts the drag, 1 ends it, 2 moves it. Other actions are ignored.
        when (event.action) {
            0 -> startDrag(event)
            1 -> stopDrag()
            2 -> dragTo(event)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeView.context.changeEvent.add(eventListener)
        applyTint()
    }

    override fun doStageRemoved() {
        landscapeView.context.changeEvent.remove(eventListener)
        super.doStageRemoved()
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        var hitRect = hitRect
        if (hitRect == null) {
            hitRect = Rectangle()
            this.hitRect = hitRect
        }
        hitRect.x = screenX
        hitRect.y = screenY
        val v = Vector2(width, height)
        localToGlobal(v)
        val density = AppBuildInfo.densityDpi
        val maxDensity = density * 0.5f
        val w = Math.max(maxDensity, v.coords[0])
        val h = Math.max(maxDensity, v.coords[1])
        hitRect.width = w - hitRect.x
        hitRect.height = h - hitRect.y
        return if (hitRect.containsPoint(x, y)) {
            true
        } else super.hitTest(x, y)
    }

    fun destroy() {
        this.dispose()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        val dt = deltaTime / 1000f
        val scale = landscapeView.scaleFactor
        val currentTime = Clock.currentTimeMs()
        lastTickTime = currentTime
        if (autoAltitude) {
            // The first tick with autoAltitude only picks a target. After that, vz moves by 5 per
            // tick toward |vx|, and a new target is taken from host.nextOffsetZ once the current
            // one is passed.
            if (targetWorldZ.isNaN()) {
                targetWorldZ = host.randomOffsetX()
            } else {
                val maxVelocityZ = abs(vx)
                if (vz < maxVelocityZ) {
                    vz += 5f
                } else if (vz > maxVelocityZ) {
                    vz -= 5f
                }
                if (worldZ < targetWorldZ) {
                    worldZ += vz * dt
                    if (worldZ > targetWorldZ) {
                        targetWorldZ = host.randomOffsetX()
                    }
                } else if (worldZ > targetWorldZ) {
                    worldZ -= vz * dt
                    if (worldZ < targetWorldZ) {
                        targetWorldZ = host.randomOffsetX()
                    }
                }
                if (abs(worldZ - lastSortZ) > 100f) {
                    lastSortZ = worldZ
                    applyTint()
                }
            }
        }
        // Horizontal motion is scaled by depth through zScale.
        val offsetX = vx * dt * zScale
        worldX += offsetX
        val area = host.area
        if (landed) {
            lift = 0f
        } else {
            if (screenY < 200 * scale && vy < -0.1 * scale) {
                ascentSpeed = 4.9f * scale + vy / 3.125f
            } else if (vy > 0.1 * scale) {
                ascentSpeed += (0.1 * scale * dt).toFloat()
            } else if (vy < -1 * scale) {
                ascentSpeed -= (0.1 * scale * dt).toFloat()
            } else if (ascentSpeed > 4f) {
                ascentSpeed -= (0.1 * scale * dt).toFloat()
            }
            if (vy < -40 * scale) {
                ascentSpeed = 4.9f * scale
            }
            if (vy > 0f && ascentSpeed < 4f * scale) {
                ascentSpeed = 4f * scale
            }
            // Within 150 * scale of the area bottom, ascentSpeed is raised to 5 * scale, making
            // lift -0.1 * scale.
            if (area.y + area.height - screenY < 150f * scale && vy > -1 * scale && ascentSpeed < 5 * scale) {
                ascentSpeed = 5f * scale
            }
            // Lift is zero when ascentSpeed equals 4.9 * scale. At scale 1, ascentSpeed 4 gives
            // lift 0.9, so vy changes by 0.9 * zScale per second.
            lift = 4.9f * scale - ascentSpeed
        }
        vy += lift * dt * zScale
        val offsetY = vy * dt
        worldY += offsetY
        val offsetz = width + dobScale
        // The balloon is removed only once it is past the left or right edge in its direction of
        // travel, using half of width plus dobScale as margin.
        if (offsetX < 0f && screenX + offsetz / 2f < area.x ||
            offsetX > 0f && screenX - offsetz / 2f > area.x + area.width
        ) {
            removeSelf()
            return
        }
        // Landed balloons that end up above the area top are removed.
        if (landed && screenY < area.y) {
            removeIfOrphaned()
            return
        }
        if (fireTime != 0f) {
            // fireTime counts down in seconds and clamps at 0. While it is non-zero, the tint is
            // reapplied every tick.
            fireTime -= dt
            if (fireTime < 0f) {
                fireTime = 0f
            }
            applyTint()
        }
    }
}
