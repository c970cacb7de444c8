package sky.light

import rs.lib.mp.pixi.Texture

/**
 * One sheet of waves drawn with the wave [texture] over a water area: a strip [width] wide whose
 * centre stands at [x], reaching from [topOffset] below the water line down to [bottomMargin].
 * Its rows move up and down by at most [amplitude] (times [amplitudeScale] per unit of [density])
 * once every [periodMs], and the wave pattern drifts sideways along a circle of
 * [waveShiftDiameter] at [speed].
 */
class WaveSheet(val texture: Texture?) {
    var amplitudeScale = 1f
    var periodMs = 1000L
    var waveShiftDiameter = 0f

    var topMargin = 0f
        @JvmName("assignTopMargin") set
    var amplitude = 0f
        @JvmName("assignAmplitude") set
    var x = 0f
        @JvmName("assignX") set
    var width = 0f
        @JvmName("assignWidth") set
    var topOffset = 0f
        @JvmName("assignTopOffset") set
    var bottomMargin = 0f
        @JvmName("assignBottomMargin") set
    var density = 0f
        @JvmName("assignDensity") set
    var speed = 0f
        @JvmName("assignSpeed") set

    fun setTopMargin(value: Float) { topMargin = value }
    fun setAmplitude(value: Float) { amplitude = value }
    fun setX(value: Float) { x = value }
    fun setWidth(value: Float) { width = value }
    fun setTopOffset(value: Float) { topOffset = value }
    fun setBottomMargin(value: Float) { bottomMargin = value }
    fun setDensity(value: Float) { density = value }
    fun setSpeed(value: Float) { speed = value }

    /** A sheet with the same texture and settings. */
    fun copy(): WaveSheet {
        val s = WaveSheet(texture)
        s.amplitudeScale = amplitudeScale
        s.periodMs = periodMs
        s.waveShiftDiameter = waveShiftDiameter
        s.topMargin = topMargin
        s.amplitude = amplitude
        s.x = x
        s.width = width
        s.topOffset = topOffset
        s.bottomMargin = bottomMargin
        s.density = density
        s.speed = speed
        return s
    }
}
