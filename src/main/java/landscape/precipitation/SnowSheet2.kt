/*
 * Holds snow drawing parameters for subclasses: density, mode, the size diagonal, wind speed, a
 * play flag and an RGBA colour buffer that starts white. Density, mode and size changes call
 * getWindSpeed, which runs the subclass's releaseBuffers, and only when the new value differs.
 * Wind speed and play are stored without that call.
 */
package landscape.precipitation

import kotlin.math.sqrt
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.Texture

abstract class SnowSheet2(val texture: Texture) : GlDrawable() {
    private val colorBuffer: FloatArray
    var density = 1.0f
        private set
    private var mode: String?
    private var diagonal = 0
    private var windSpeed = 0f
    private var play = false

    init {
        this.colorBuffer = floatArrayOf(1f, 1f, 1f, 1f)
        this.mode = "snow"
    }

    protected abstract fun releaseBuffers()

    protected fun getWindSpeed() {
        this.releaseBuffers()
    }

    fun setScale2(value: Float) {
        if (this.density == value) return
        this.density = value
        this.getWindSpeed()
    }

    protected val dpiScale: Int
        get() = this.diagonal

    fun isPlay(): Boolean {
        return this.play
    }

    /**
     * Returns the same array each time; callers write colour components into it directly.
     */
    fun rebuildBuffers(): FloatArray {
        return colorBuffer
    }

    fun setMode(value: String?) {
        if (this.mode == value) {
            return
        }
        this.mode = value
        this.getWindSpeed()
    }

    fun setSize2(width: Int, height: Int) {
        // For example, 300 × 400 gives a diagonal of 500.
        val diagonal: Int = sqrt((width * width + height * height).toDouble()).toInt()
        if (this.diagonal == diagonal) {
            return
        }
        this.diagonal = diagonal
        getWindSpeed()
    }

    val currentWindSpeed: Float
        get() = this.windSpeed

    fun setDpiScale(windSpeed: Float) {
        this.windSpeed = windSpeed
    }

    fun setPlay(value: Boolean) {
        this.play = value
    }

    companion object
}
