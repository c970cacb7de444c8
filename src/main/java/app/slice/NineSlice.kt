/*
 * Cuts a texture region into a 3×3 grid of sub-regions for stretchable drawing. The grid rectangle
 * marks the center cell. It is copied so the caller's rectangle stays unchanged, divided by the
 * texture's scale, and then used to place the nine frames relative to the region's frame origin.
 */
package app.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class NineSlice(subTexture: TextureRegion, grid: Rectangle) {
  val texture = subTexture
  val grid: Rectangle

  val bottomCenter: TextureRegion
  val bottomLeft: TextureRegion
  val bottomRight: TextureRegion
  val middleCenter: TextureRegion
  val middleLeft: TextureRegion
  val middleRight: TextureRegion
  val topCenter: TextureRegion
  val topLeft: TextureRegion
  val topRight: TextureRegion

  init {
    this.grid = Rectangle(grid.x, grid.y, grid.width, grid.height)
    val sfactor = texture.texture.scale
    // For example, grid x 20 with scale 2 becomes 10 before it is added to the frame origin.
    this.grid.x = this.grid.x / sfactor
    this.grid.y = this.grid.y / sfactor
    this.grid.width = this.grid.width / sfactor
    this.grid.height = this.grid.height / sfactor
    val frame = subTexture.frame
    val texture = subTexture.texture
    val x = frame.x
    val y = frame.y
    val w = frame.width
    val h = frame.height
    val gx = this.grid.x
    val gy = this.grid.y
    val gw = this.grid.width
    val gh = this.grid.height

    // The right column width and bottom row height are what remains. For example, frame width 100,
    // gx 10 and gw 60 give ew 30.
    val ew = w - (gx + gw)
    val eh = h - (gy + gh)

    topLeft = TextureRegion(texture, Rectangle(x, y, gx, gy))
    topCenter = TextureRegion(texture, Rectangle(x + gx, y, gw, gy))
    topRight = TextureRegion(texture, Rectangle(x + gx + gw, y, ew, gy))

    middleLeft = TextureRegion(texture, Rectangle(x, y + gy, gx, gh))
    middleCenter = TextureRegion(texture, Rectangle(x + gx, y + gy, gw, gh))
    middleRight = TextureRegion(texture, Rectangle(x + gx + gw, y + gy, ew, gh))

    bottomLeft = TextureRegion(texture, Rectangle(x, y + gy + gh, gx, eh))
    bottomCenter = TextureRegion(texture, Rectangle(x + gx, y + gy + gh, gw, eh))
    bottomRight = TextureRegion(texture, Rectangle(x + gx + gw, y + gy + gh, ew, eh))
  }
}
