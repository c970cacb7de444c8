/*
 * Spawns bursts of gift particles (boxes, stars, stripes) at a MorozCreature's position and
 * advances them each frame. burst() makes sure a particle container sits just after the creature
 * in its parent, then builds particles with random size, color and velocity, adds their clips and
 * activates them, which registers each one here. tick() steps every registered particle, and a
 * particle that comes to rest unregisters itself. Particles read scale and gravity during their
 * updates, so scale is set on each burst before any particle is created.
 */
package app.gifts

import app.random.RandomUtils.randomElementOf
import app.random.RandomUtils.randomInt
import gl.particles.Vector2
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow
import kotlin.random.Random
import landscape2.LandscapeParticles
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer

class GiftBurst(
  private val moroz: MorozCreature
) {
  @JvmField
  var landscapeParticles: LandscapeParticles? = null
  /**
   * Reused by later bursts. If this is null or has lost its parent, the next burst creates a new
   * container.
   */
  private var container: DisplayObjectContainer? = null
  var scale = 1.0f
    private set
  /**
   * 0.02 squared, i.e. 0.0004; Particle.update multiplies it by scale.
   */
  var gravity = 0.02f.pow(2)
    private set


  private val particles = ArrayList<Particle>()

  private fun createGiftBox(): Particle {
    val dtmc = (moroz.streetLife.actorsSpriteTree.getDisplayObject("GiftBox") as DisplayObjectContainer)
    val ribbon = dtmc.getChildByName("ribbon")
    val body = dtmc.getChildByName("body")
    // Picks an even index so body and ribbon use a neighbouring pair. With 12 colors, a draw of
    // 0.5 gives floor(3) * 2 = 6, so the body uses index 6 and the ribbon index 7.
    val colorIndex = floor(Random.nextFloat() * colors.size / 2).toInt() * 2
    body.color = colors[colorIndex]
    ribbon.color = colors[colorIndex + 1]
    val scale = ((0.4 + 0.4 * Random.nextFloat()) * moroz.scale).toFloat()
    dtmc.scaleX = scale
    dtmc.scaleY = scale
    val particle = Particle(
      host = this,
      mc = dtmc
    )
    particle.swaying = true
    particle.bounciness = (0.4 + 0.0 * Random.nextFloat()).toFloat()
    return particle
  }

  private fun createGiftStar(): Particle {
    val dtmc = (moroz.streetLife.actorsSpriteTree.getDisplayObject("GiftStar") as DisplayObjectContainer)
    dtmc.color = 0xFFE868
    val scale = ((0.3 + 0.4 * Random.nextFloat()) * moroz.scale).toFloat()
    dtmc.scaleX = scale
    dtmc.scaleY = scale
    val particle = Particle(
      host = this,
      mc = dtmc
    )
    particle.swaying = false
    particle.bounciness = (0.4 + 0.1 * Random.nextFloat()).toFloat()
    return particle
  }

  private fun createGiftStripe(): Particle {
    val dtmc = (moroz.streetLife.actorsSpriteTree.getDisplayObject("GiftStripe") as DisplayObjectContainer)
    dtmc.color = randomElementOf(colors)
    val scale = ((0.3 + 0.2 * Random.nextFloat()) * moroz.scale).toFloat()
    dtmc.scaleX = scale
    dtmc.scaleY = scale
    val particle = Particle(
      host = this,
      mc = dtmc
    )
    particle.stripe = true
    particle.bounciness = 0.2f
    particle.friction = 0f
    return particle
  }

  fun detachContainer() {
    container = null
  }

  fun resetContainer() {
    container = null
  }

  fun burst() {
    val newContainerRequired = container?.parent == null;
    val particleContainer = if (newContainerRequired) {
      moroz.requireParent().let { parent ->
        val parentIndex = parent.children.indexOf(moroz)
        val result = DisplayObjectContainer().also { container = it }
        result.name = "particleContainer"
        // The new container goes right after the creature in the parent's children. Its pseudoZ
        // lies halfway between the creature's worldZ and the next sibling's z. It falls back to
        // worldZ + 1 when there is no next sibling or that z is NaN.
        var z = moroz.worldZ + 1
        if (parentIndex < parent.children.size - 1) {
          val nextSibling = parent.getChildAt(1 + parentIndex)
          val nextSiblingZ = Actor.getDobZ(nextSibling)
          if (!java.lang.Float.isNaN(nextSiblingZ)) {
            z = moroz.worldZ + (nextSiblingZ - moroz.worldZ) / 2
          }
        }
        result.pseudoZ = z
        parent.addChildAt(result, 1 + parentIndex)
      }
      container!!
    } else {
      container!!
    }

    val loc = particleContainer.globalToLocal(moroz.localToGlobal(Vector2(0f, 0f)))

    // With moroz.scale 0.35 and speedFactor 1 this gives 1; velocities and the ground offset scale
    // with it.
    this.scale = moroz.scale * moroz.speedFactor / 0.35f

    var count = 20
    val randomCount = randomInt(8, 20)
    // About one burst in ten is all stars. Otherwise each particle is a box (30%), a stripe (60%)
    // or a star (10%).
    val type = if (Random.nextFloat() < 0.1) 2 else 1
    var modifier = (0.8 + 0.4 * Random.nextFloat()).toFloat()

    var gridDeltaXBoost = 0
    // rare bursts fly faster
    if (Random.nextFloat() < 0.1) {
      modifier = 1.5f
    } else if (Random.nextFloat() < 0.05) {
      // Reached only after the first draw fails, so roughly 4.5% of bursts get modifier 2.5 and 28
      // particles; the 1.5 branch keeps count at 20.
      modifier = 2.5f
      count = 28
    } else {
      count = randomCount
    }

    for (i in 0 until count) {
      gridDeltaXBoost = 0
      val randomValue = Random.nextFloat()
      var p = if (type == 2) {
        createGiftStar()
      } else if (randomValue < 0.3) {
        gridDeltaXBoost = 20
        createGiftBox()
      } else if (randomValue < 0.9) {
        createGiftStripe()
      } else {
        createGiftStar()
      }
      p.x = loc.toArray()[0]
      p.y = loc.toArray()[1]
      // A box drawing 0.5 with modifier 1 at scale 1 gets (20 + 25) / 1000 = 0.045, then a random
      // sign.
      p.vx = (gridDeltaXBoost + 50 * Random.nextFloat() * modifier) / 1000f * scale
      if (Random.nextFloat() < 0.5) {
        p.vx = -p.vx
      }
      // Negative vy moves the particle upward. groundY lies 0 to 10 * scale below the start.
      p.vy = -(150 + 200 * Random.nextFloat() * modifier) / 1000f * scale
      p.groundY = loc.toArray()[1] + 10 * Random.nextFloat() * scale
      p.rotation = (Random.nextFloat() * PI * 2).toFloat()
      particleContainer.addChild(p.getClip())
      landscapeParticles?.addParticle(p.getClip())
      p.activate()
    }
  }

  fun register(p: Particle) {
    particles.add(p)
  }

  fun unregister(p: Particle) {
    val i = particles.indexOf(p)
    particles.removeAt(i)
  }

  /**
   * A particle that update() deactivates removes itself from particles, so the next one shifts
   * into slot i. Decrementing n and i revisits that slot instead of skipping it.
   */
  fun tick(dt: Long) {
    var i = 0
    var n = particles.size
    while (i < n) {
      val particle = particles[i]
      particle.update(dt)
      if (!particle.active) {
        n--
        i--
      }
      i++
    }
  }

  companion object {
    private val colors = intArrayOf(
      0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0,
      0xFFFFFF,
      0xDC6262,
    )
  }
}
