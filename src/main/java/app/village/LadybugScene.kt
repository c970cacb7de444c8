/*
 * Shows a building scene in which a ladybug sprite slowly spins, and on notable date 2 a heart
 * light display replaces it. The scene also sets up a layer with two night windows and a door,
 * plus a garland lamp. Attaching looks up the ladybug, starts the spin on the renderer ticker and
 * sets the heart state. Every landscape update checks the date again, and detaching stops the spin
 * and takes the heart down.
 */
package app.village

import gl.particles.Vector2
import house.room.NightWindow
import house.room.SceneLayer
import interior.BuildingBase
import interior.Door
import app.random.RandomUtils
import app.core.Size
import landscape.LandscapeDelta
import landscape3.LandscapeLights
import lamp.LampSprite
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI

internal class LadybugScene(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
  private lateinit var ladybug: DisplayObject
  private var valentineHeart: LandscapeLights? = null
  lateinit var door: Door

  /**
   * Radians per second: a full turn of 2π takes 2π / (π/360) = 720 seconds.
   */
  private val rotationSpeed = PI.toFloat() / 360.0f

  private val tickListener = object : ObjectEventListener<Long> {
    override fun onEvent(value: Long) {
      // deltaMs is turned into seconds, so the spin speed does not depend on frame rate.
      val dt = context.renderer.ticker.deltaMs / 1000.0f
      ladybug.rotation = ladybug.rotation + rotationSpeed * dt
    }
  }

  /**
   * Keeps the heart and the ladybug mutually exclusive: when the heart shows, the ladybug is
   * hidden.
   */
  private fun updateValentineHeart() {
    val visible = this.context.day.isNotableDate(2)
    setHeartVisible(visible)
    ladybug.isVisible = !visible
  }

  private fun setHeartVisible(visible: Boolean) {
    // The heart counts as shown when its container has a parent, so repeated calls with the same
    // state return at once.
    val isVisible = valentineHeart?.container?.parent != null
    if (isVisible == visible) return
    if (!visible) {
      // If no heart was ever made there is nothing to hide.
      val heart = valentineHeart ?: return
      heart.container.parent?.removeChild(heart.container)
      // The heart instance is kept after detaching, so a later show reuses it instead of making a
      // new one.
      heart.detach()
      return
    }
    // Created lazily on the first show and kept in valentineHeart.
    val heart = valentineHeart ?: LandscapeLights(this.context, pseudoZ).also {
      valentineHeart = it
    }
    heart.attach(requireDob("ValentineHeartSymbol") as DisplayObjectContainer)
    // Placed relative to the ladybug, offset by 2 and 8 units scaled by scaleFactor, then shrunk
    // to three quarters of its size.
    heart.container.x = ladybug.x + 2 * scaleFactor
    heart.container.y = ladybug.y + 8 * scaleFactor
    heart.container.scaleX = 0.75f
    heart.container.scaleY = 0.75f
    this.container.addChild(heart.container)
  }

  override fun onUpdate(delta: LandscapeDelta) {
    super.onUpdate(delta)
    // Runs on every update, so the heart appears or goes away as soon as the date check changes.
    updateValentineHeart()
  }

  override fun onSetup() {
    val layer = SceneLayer(this, 2)
    layer.offsetX = RandomUtils.randomInRange(smallSize)
    layer.offsetY = RandomUtils.randomInRange(largeSize)
    layer.addChild(NightWindow(layer,"w1"))
    layer.addChild(NightWindow(layer, "w2"))
    door = Door(layer)
    door.openSound = "door_open-01"
    door.closeSound = "door_close-01"
    door.enterScreenPoint = Vector2(496.0f * scaleFactor, 1119.0f * scaleFactor)
    door.frontDoorAnimation.setMaxAngle(120.0f)
    door.frontDoorAnimation.setMode(1)
    layer.addChild(door)
  }

  override fun onColorsApplied(colors: FloatArray, colors2: FloatArray, all: Boolean) {
    applyNeon(ladybug, colors, colors2, all)
  }

  override fun onAttachSetup() {
    // Must be set before the ticker listener is added and before updateValentineHeart, because
    // both read ladybug.
    ladybug = this.container.getChildByName("ladybug")
    super.onAttachSetup()
    this.context.renderer.ticker.event.add(this.tickListener)
    updateValentineHeart()
  }

  override fun onDetach() {
    // The tick listener is removed and the heart detached before the base class detaches.
    this.context.renderer.ticker.event.remove(this.tickListener)
    // Takes the heart off the container if it is shown; it does nothing when the heart was never
    // shown.
    setHeartVisible(false)
    super.onDetach()
  }

  init {
    val lamp = LampSprite("garland")
    lamp.pseudoZ = 245.0f
    lamp.periodOverride = 2000
    lamp.thresholdOverride = 1.0f / 10.0f
    lamp.speedOverride = 0.5f
    lamp.setStyle(1)
    this.addChild(lamp)
  }

  companion object {
    private val smallSize = Size(8.0f, 8.1f)
    private val largeSize = Size(21.0f, 22.0f)
  }
}
