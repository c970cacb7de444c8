package rs.lib.mp.pixi

import gl.particles.Vector2

class TextureRegion(val texture: Texture, val frame: Rectangle) {

    /**
     * Initialize a new instance of TextureRegion.
     *
     * The [frame] will be defined using the [texture] dimensions and position (0, 0).
     */
    constructor(texture: Texture): this(texture, Rectangle().apply {
        width = texture.width.toFloat()
        height = texture.height.toFloat()
    })

    fun transformUv(uv: Vector2): Vector2 {
        // Turns pixel units into 0..1 UVs. For a 256-pixel texture with a frame at x = 64 and
        // width 64, u = 0.5 maps to (64 + 32) / 256 = 0.375.
        val scale = Vector2(1 / texture.width.toFloat(), 1 / texture.height.toFloat())
        val position = Vector2(frame.x, frame.y)
        val size = Vector2(frame.width, frame.height).componentwiseTimes(uv)
        return position.plus(size).componentwiseTimes(scale)
    }
}
