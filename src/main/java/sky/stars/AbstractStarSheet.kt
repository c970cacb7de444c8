package sky.stars

import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture
import rs.lib.mp.thread.ControlledFunction

abstract class AbstractStarSheet(val texture: Texture): GlDrawable() {
    /**
     * width in pixels of the area filled with stars
     */
    protected var density = 0
        private set
    var speed = 1f
        private set
    /**
     * height in pixels of the area filled with stars
     */
    protected var length = 0
        private set
    /**
     * height already filled with stars
     */
    protected var offset = 0
    var play = false

    /**
     * Drops all stars so the next validate refills from offset 0.
     */
    private fun reset() {
        this.offset = 0
        clearMesh()
        invalidate()
    }

    /**
     * invalidate() requests validate() through this function.
     */
    protected val validator = ControlledFunction({ validate() }, "StarSheet")

    protected fun invalidate() {
        validator.invalidate()
    }

    fun configure(_density: Int, length: Int) {
        // Identical values cause no work; a density change discards all stars, a length change
        // keeps existing ones.
        if (this.density == _density && this.length == length) return
        if (this.density != _density) {
            this.density = _density
            reset()
        }
        this.length = length
        invalidate()
    }

    protected abstract fun clearMesh()
    abstract fun validate()
}
