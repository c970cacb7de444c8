/*
 * Simulates a kicked ball in a bounded area. update applies gravity with quadratic drag to the
 * vertical velocity and moves the ball horizontally by its spin rate. It then bounces the ball off
 * the side walls, checks contact with the foot and steps the scale toward any target.
 * applyKickImpact pushes an overlapping, falling ball out of the foot, then sets a new upward
 * velocity and spin from the score model and the foot's velocity. Velocities are converted to
 * screen units with 200 * game.scale.
 */
package landscape.settings

import math.MathUtil
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

internal class KickBall(private val game: FootballGame, mc: TextureBitmap) {
    @get:JvmName("getSpriteProperty") val sprite = mc
    @set:JvmName("setScaleProperty") var scale = 0f
    @get:JvmName("getBaseScaleProperty") @set:JvmName("setBaseScaleProperty") var baseScale = 0f
    @set:JvmName("setXProperty") var x = 0f
    @set:JvmName("setYProperty") var y = 0f
    private var spinRate = 0f
    private var velocityY = 0f
    private var spinAccel = 0f
    private var verticalAccel = 0f
    private var rotationStep = 0f
    @set:JvmName("setTargetScaleProperty") var targetScale = -1f
    private var scaleSpeed = -1f
    private var gravityScale = 1f


    fun reset() {}
    private fun playKickSound(speed: Float) {
        // Maps a speed of 4..7 onto 0.1..0.7 and then multiplies by 20; a speed of 5.5 gives 0.4,
        // so volume 8.
        var volume = MathUtil.mapRange(Math.abs(speed), 4f, 7f, 0.1f, 0.7f)
        volume *= 20
        game.playSound("soccer_kick", volume, x)
    }

    private fun setSpinRate(i: Float) {
        spinRate = i
        updateRotationStep()
    }

    private fun updateRotationStep() {
        // Rotation per update is 10 * spinRate degrees in radians; spinRate 1 adds about 0.1745
        // rad each frame.
        val rotationSpeed = 10 * spinRate
        rotationStep = (rotationSpeed * PI / 180).toFloat()
    }

    fun getBaseScale(): Float {
        return baseScale
    }

    fun getSprite(): TextureBitmap {
        return sprite
    }

    fun setBaseScale(baseScale: Float) {
        this.baseScale = baseScale
    }

    fun setScale(newScale: Float) {
        // scale also serves as the ball's radius in collision and wall checks, while the sprite
        // gets scale relative to baseScale.
        if (scale == newScale) return
        scale = newScale
        val relativeScale = scale / baseScale
        sprite.scale = relativeScale
    }

    fun setTargetScale(scale: Float) {
        // NaN falls back to baseScale. The step of 0.02 is applied per millisecond in update.
        targetScale = if (!java.lang.Float.isNaN(scale)) baseScale * scale else baseScale
        scaleSpeed = 0.02f
    }

    fun setX(newX: Float) {
        x = newX
        sprite.x = newX
    }

    fun setY(newY: Float) {
        y = newY
        sprite.y = newY
    }

    fun applyKickImpact() {
        val scoreModel = game.scoreModel
        val foot = game.foot
        // Contact distance is the foot radius plus the ball's scale, used here as the ball's
        // radius.
        val minDistance = foot.radius + scale
        val dx = x - foot.getX()
        val dy = y - foot.getY()
        val distanceFromBallCenterToFootCenter = sqrt(dx.toDouble().pow(2.0) + dy.toDouble().pow(2.0)).toFloat()
        val gap = distanceFromBallCenterToFootCenter - minDistance
        if (gap < 0 && velocityY > 0) { // ball is going down and overlaps with foot
            game.onGoal()
            // gap is negative, so the ball moves outward along the centre line until the distance
            // equals minDistance. With dx 30, dy 0 and gap -10, x grows by 10.
            setX(x - dx * gap / distanceFromBallCenterToFootCenter)
            setY(y - dy * gap / distanceFromBallCenterToFootCenter)
            val xx = x - foot.getX()
            val yy = y - foot.getY()
            val distanceFromFootCenterToBallCenter = sqrt(xx.toDouble().pow(2.0) + yy.toDouble().pow(2.0)).toFloat()
            val sinFootImpactAngle = xx / distanceFromFootCenterToBallCenter
            // Positive y points down, so only a ball above the foot centre (yy at most 0) gives a
            // non-zero cosine, and the cosine is never negative.
            var cosFootImpactAngle = -(if (yy > 0) 0f else yy)
            cosFootImpactAngle /= distanceFromFootCenterToBallCenter
            if (cosFootImpactAngle < 0) {
                throw Error("cosFootImpactAngle < 0")
            }
            val impactSpeed = 1 * scoreModel.speed
            // True unless the foot is moving up faster than 0.5.
            val hitFromTop = foot.getVelocity().components[1] > -0.5f
            // Downward speed is raised to at least 4, and speeds below 5 are boosted. For example,
            // 3 becomes 4, then 4.8, then possibly maxScale times more, then times
            // scoreModel.speed. A speed of 6 passes through unchanged.
            if (velocityY < 4) {
                velocityY = 4f
            }
            if (Math.abs(velocityY) < 5) {
                velocityY *= 1.2f
                if (hitFromTop && Random.nextFloat() < scoreModel.offset) {
                    velocityY *= scoreModel.maxScale
                }
                velocityY *= impactSpeed
            }
            // A ball whose centre is below the foot's centre always gets speed 8.
            if (y > foot.getY()) {
                velocityY = 8f
            }
            // Flipping the sign sends the ball upward, and the foot's vertical velocity is then
            // added on top.
            velocityY = -velocityY
            velocityY += foot.getVelocity().components[1]
            playKickSound(velocityY)
            // Spin magnitude is 2 * (1 - e^(-|sin| * intensity)), which stays below 2, and takes
            // the sign of the sine. With sin 0.5 and intensity 2 it is about 1.26. The foot's
            // horizontal velocity is then added.
            var spinIncrement = 2.0f * (1 - Math.exp((-abs(sinFootImpactAngle) * scoreModel.intensity).toDouble())).toFloat()
            if (sinFootImpactAngle < 0) spinIncrement = -spinIncrement
            setSpinRate(spinIncrement)
            setSpinRate(spinRate + foot.getVelocity().components[0])
            updateRotationStep()
        }
    }

    fun update(dt: Long) {
        val deltaTime = dt.toFloat() / 1000

        // adjust vertical acceleration because of air resistance
        val gravity = GRAVITATION_CONSTANT * gravityScale
        // use squared velocity to model air drag force (it goes up with velocity quadratically)
        val airDragForce = 0.02f * velocityY * velocityY * if (velocityY > 0) -1f else 1f
        // Drag always opposes the direction of motion. With gravityScale 1 and velocityY 10, the
        // force is -2 and the acceleration is 9.8 - 19.6 = -9.8. Falling speed therefore settles
        // near sqrt(1 / 0.02), about 7.07.
        val airDragAcceleration = airDragForce * gravity
        verticalAccel = gravity + airDragAcceleration
        verticalAccel /= gravityScale

        setSpinRate(spinRate + spinAccel * deltaTime)
        velocityY += deltaTime * verticalAccel

        val metersToScreenFactor = 200 * game.scale

        // spinRate doubles as horizontal speed, so spin also moves the ball sideways.
        setX(x + deltaTime * spinRate * metersToScreenFactor)
        setY(y + velocityY * deltaTime * metersToScreenFactor)

        //if we have reached the bottom of the game
        val bottom = game.y + game.getHeight()
        // The ball is lost only once its top edge is below the bottom. The update still continues
        // afterwards.
        if (y - scale > bottom) {
            game.onBallLost(this)
        }
        //if we have reached any border apply reflection
        val scoreModel = game.scoreModel
        val left = game.x
        // At the left wall the sign is flipped first and then floored at scoreModel.baseScale, so
        // the ball always leaves moving right.
        if (x - scale < left) { //left
            setX(left + scale)
            setSpinRate(-spinRate)
            if (spinRate < scoreModel.baseScale) setSpinRate(scoreModel.baseScale)
        } else {
            if (x + scale > left + game.getWidth()) { //right
                setX(left + game.getWidth() - scale)
                // At the right wall the floor comes before the flip. For example, spin 0.2 with a
                // base of 0.5 becomes -0.5, so the ball leaves moving left.
                if (spinRate < scoreModel.baseScale) setSpinRate(scoreModel.baseScale)
                setSpinRate(-spinRate)
            }
        }
        applyKickImpact()
        // The rotation step is added per call and does not depend on dt.
        sprite.rotation = sprite.rotation + rotationStep

        // -1 marks that no scale target is active.
        if (targetScale == -1f) return
        // scale speed is applied per millisecond
        val step = scaleSpeed * dt.toFloat()
        if (targetScale > scale) {
            setScale(scale + step)
            if (scale >= targetScale) {
                setScale(targetScale)
                targetScale = -1f
            }
        } else {
            setScale(scale - step)
            if (scale <= targetScale) {
                setScale(targetScale)
                targetScale = -1f
            }
        }
    }

    companion object {
        private const val GRAVITATION_CONSTANT = 9.8f // m/s^2 - base gravitation constant

    }
}
