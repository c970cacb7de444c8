/*
 * Splits a texture region into start, center and end parts along one axis. size and gap are first
 * divided by the texture's scale. Start then takes size, center takes gap, and end gets whatever
 * remains of the frame.
 */
package app.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class ThreePartSlice(subTexture: TextureRegion, size: Float, gap: Float, direction: String = "horizontal") {
  var size = size
    private set
  private var gap = gap
  val texture = subTexture
  val direction: String
  lateinit var start: TextureRegion
  lateinit var center: TextureRegion
  lateinit var end: TextureRegion
  var restSize = 0f
    private set

  init {
    val sfactor = texture.texture.scale
    this.size /= sfactor
    this.gap /= sfactor
    this.direction = direction
    val frame = subTexture.frame
    val x = frame.x
    val y = frame.y
    val w = frame.width
    val h = frame.height
    val texture = subTexture.texture

    // Any direction other than "horizontal" or "vertical" leaves the lateinit parts unset, so
    // reading them throws.
    if (direction == "horizontal") {
      start = TextureRegion(texture, Rectangle(x, y, this.size, h))
      center = TextureRegion(texture, Rectangle(x + this.size, y, this.gap, h))
      // For example, frame width 100, size 20 and gap 50 leave restSize 30.
      restSize = w - (this.size + this.gap)
      end = TextureRegion(texture, Rectangle(x + this.size + this.gap, y, this.restSize, h))
    }
    else if (direction == "vertical") {
      start = TextureRegion(texture, Rectangle(x, y, w, this.size))
      center = TextureRegion(texture, Rectangle(x, y + this.size, w, this.gap))
      restSize = h - (this.size + this.gap)
      end =
        TextureRegion(texture, Rectangle(x, y + this.size + this.gap, w, h - (this.size + this.gap)))
    }
  }

  companion object
}
