/*
 * Moves one gift clip under gravity, with ground bounce and spin, until it rests. activate()
 * registers the particle with its GiftBurst, whose tick calls update(). update() copies position
 * and rotation to the clip and calls deactivate() once both velocities are zero, which unregisters
 * the particle.
 */
package app.gifts

import kotlin.math.PI
import kotlin.math.abs
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class Particle(
  private val host: GiftBurst,
  mc: DisplayObjectContainer,
) {
  companion object {
    private var nextId = 0L
  }

  /**
   * The shared counter gives each particle a distinct clip name.
   */
  private val id = nextId++
  private var clip: DisplayObject = mc

  @JvmField var x = 0f
  @JvmField var y = 0f
  @JvmField var vx = 0f
  @JvmField var vy = 0f
  @JvmField var rotation = 0f
  @JvmField var groundY = 0f
  @JvmField var swaying = false
  @JvmField var stripe = false
  @JvmField var active = false
  @JvmField var bounciness = 0.4f
  @JvmField var friction = 0.6f

  private var baseScaleX = 0.0f
  private var baseScaleY = 0.0f

  init {
    clip.name = "particle-$id"
    clip.isInteractive = false
  }

  fun getClip(): DisplayObject = clip

  fun activate() {
    active = true
    baseScaleX = clip.scaleX
    baseScaleY = clip.scaleY
    host.register(this)
  }

  fun deactivate() {
    host.unregister(this)
    active = false
  }

  fun update(dt2: Long) {
    // Caps one step at 50, so a long frame advances the particle by at most 50 units of time.
    val dt = if (dt2 > 50) 50 else dt2

    val newX = x
    val newY = y
    var vxD = vx
    var vyD = vy
    val groundYD = groundY
    // Gravity acts only above the ground line, where y is smaller. At host.scale 1 it adds 0.0004
    // * dt to vy.
    val gravityFactor = if (newY < groundYD) host.gravity * host.scale else 0f
    var ax = 0f
    var ay = gravityFactor * dt.toFloat()
    // ground friction slows the horizontal movement
    if (newY == groundYD) {
      if (vxD != 0f) {
        ax = -1.5f * vxD / 1000
        val d = vxD + ax * dt
        if (vxD * d < 0) {
          // crossing zero. we set 0
          vxD = 0f
          ax = 0f
        }
      }
    }
    vx = vxD + ax * dt
    if (vyD * (vyD + ay) == -1f) {
      ay = 0f
    }
    // Gravity is skipped when the next position would pass groundY; the landing block below
    // handles that case instead.
    vy = vyD + (if ((vyD + ay) * dt + newY > groundYD) 0f else ay)
    vxD = vx
    vyD = vy
    x = newX + vxD * dt.toFloat()
    y = newY + vyD * dt.toFloat()
    val newY2 = y
    // On landing, y snaps to groundY, vx loses a quarter and vy reverses, scaled by bounciness.
    // For example, vy 0.2 with bounciness 0.4 becomes -0.08.
    if (vyD > 0 && newY2 > groundYD) {
      y = groundYD
      vx = vxD * 0.75f
      vxD = vx
      vy = -(vyD * bounciness)
      vyD = vy
      if (abs(vyD) < 0.01f * host.scale) {
        vy = 0f
        vyD = 0f
        if (vxD == 0f) {
          deactivate()
          return
        }
      }
    }
    if (abs(vxD) < 0.005f * host.scale) {
      vx = 0f
      vxD = 0f
      if (vyD == 0f) {
        deactivate()
        return
      }
    }
    var rotationChange = 0.0f
    val rotationVel = vxD * 0.15f / host.scale
    // A stopped or non-swaying particle spins with vx. A slow swaying one turns back toward 0 at a
    // fixed 0.0055 per step and snaps to 0 rather than passing 2π or 0.
    if (!swaying || vxD == 0f) {
      rotationChange = rotationVel
    } else {
      if (abs(rotationVel) < 0.0055f) {
        if (rotation != 0f) {
          val a = if (vxD > 0) 0.0055f else -0.0055f
          val r = rotation + a * dt
          if (a > 0 && r > PI * 2 || a < 0 && r < 0) {
            rotation = 0.0f
          } else {
            rotationChange = a
          }
        }
      } else {
        rotationChange = rotationVel
      }
    }
    // Adding 2π before the % keeps a small negative change inside [0, 2π).
    rotation = ((rotation + rotationChange * dt + 2 * PI) % (PI * 2)).toFloat()
    clip.x = x
    clip.y = y
    clip.rotation = rotation
  }
}
