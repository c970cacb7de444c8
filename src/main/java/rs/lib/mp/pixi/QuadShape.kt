package rs.lib.mp.pixi

import color.ColorTransform

open class QuadShape() : TextureBitmap(null) {
    init {
        color = 0xff_ffff // white
        setSize(1.0f, 1.0f)
    }

    /**
     * Returns the height of the bounds of this display object. The height is calculated from the y positions of the quad.
     * Setting it resizes the quad, keeping its current width.
     *
     * @return The height of the bounds of this display object.
     */
    override fun getHeight(): Float = checkNotNull(vertices).let {
            // Indices 1, 3, 5, 7 are the y coordinates of the four interleaved x,y corners; the
            // span from minimum to maximum gives the height even when the quad is rotated.
            Extremes.INSTANCE.minOfFour(it[1], it[3], it[5], it[7]).let { minY ->
                Extremes.INSTANCE.maxOfFour(it[1], it[3], it[5], it[7]) - minY
            }
        }
    override fun setHeight(value: Float) {
            setSize(getWidth(), value)
        }

    /**
     * Returns the width of the bounds of this display object. The width is calculated from the x positions of the quad.
     * Setting it resizes the quad, keeping its current height.
     *
     * @return The width of the bounds of this display object.
     */
    override fun getWidth(): Float = checkNotNull(vertices).let {
            // Indices 0, 2, 4, 6 are the x coordinates of the four corners.
            Extremes.INSTANCE.minOfFour(it[0], it[2], it[4], it[6]).let { minX ->
                Extremes.INSTANCE.maxOfFour(it[0], it[2], it[4], it[6]) - minX
            }
        }
    override fun setWidth(value: Float) {
            setSize(value, getHeight())
        }


    override fun updateColorTransform() {

        var compositeTransform = parent?.compositeColorTransform
        // Without a parent transform, this object's own transform is used directly and no
        // composite buffer is kept.
        if (compositeTransform == null) {
            compositeTransform = _colorTransform
            compositeColorTransform = null
        } else if (_colorTransform == null) {
            compositeColorTransform = null
        } else {
            // The composite buffer is allocated once and reused as the output of concat.
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorTransform.create()
            }
            compositeTransform = ColorTransform.combine(_colorTransform, compositeTransform, compositeColorTransform)
        }
        // The flag is cleared before the early return, so a missing transform still counts as up
        // to date.
        super.isColorTransformInvalid = false
        if (compositeTransform == null) return

        setVertexColorTransform(0, compositeTransform)
        setVertexColorTransform(1, compositeTransform)
        setVertexColorTransform(2, compositeTransform)
        setVertexColorTransform(3, compositeTransform)
    }

    /**
     * Applies a color transform to a single corner vertex: the offsets take the transform's
     * RGB offsets and its alpha multiplier.
     *
     * @param index  corner vertex index (0..3)
     * @param ct     color transform values
     */
    fun setVertexColorTransform(index: Int, ct: FloatArray) {
        // Multipliers are zeroed so the vertex color comes entirely from the offsets.
        colorMultipliers[index * 4] = 0f
        colorMultipliers[index * 4 + 1] = 0f
        colorMultipliers[index * 4 + 2] = 0f
        colorMultipliers[index * 4 + 3] = 0f
        colorOffsets[index * 4] = ct[4]
        colorOffsets[index * 4 + 1] = ct[5]
        colorOffsets[index * 4 + 2] = ct[6]
        // Alpha takes the transform's alpha multiplier rather than its alpha offset.
        colorOffsets[index * 4 + 3] = ct[3]
    }


    /**
     * Sets the color and alpha of a single corner vertex using a Flash integer color and
     * an explicit alpha value.
     *
     * @param index  corner vertex index (0..3)
     * @param rgb    24-bit color in `0xRRGGBB` format (alpha channel ignored)
     * @param alpha  alpha value
     */
    fun setVertexRgbAlpha(index: Int, rgb: Int, alpha: Float) {
        colorMultipliers[index * 4] = 0f
        colorMultipliers[index * 4 + 1] = 0f
        colorMultipliers[index * 4 + 2] = 0f
        colorMultipliers[index * 4 + 3] = 0f
        // For example, 0x317EBA gives offsets of 0x31/255, 0x7E/255 and 0xBA/255.
        colorOffsets[index * 4] = ((rgb.ushr(16)) and 0xFF) / 255f
        colorOffsets[index * 4 + 1] = ((rgb shr 8) and 0xFF) / 255f
        colorOffsets[index * 4 + 2] = (rgb and 0xFF) / 255f
        colorOffsets[index * 4 + 3] = alpha
    }

    /**
     * Sets the color of a single corner vertex using a Flash integer color.
     * Alpha is taken from the alpha byte of the combined 32-bit value.
     *
     * @param index  corner vertex index (0..3)
     * @param argb   32-bit color in `0xAARRGGBB` format
     */
    fun setVertexArgb(index: Int, argb: Int) {
        // The object-level transform is dropped so the explicit vertex color set here is not
        // overridden by it.
        _colorTransform = null
        colorMultipliers[index * 4] = 0f
        colorMultipliers[index * 4 + 1] = 0f
        colorMultipliers[index * 4 + 2] = 0f
        colorMultipliers[index * 4 + 3] = 0f
        colorOffsets[index * 4] = ((argb.ushr(16)) and 0xFF) / 255f
        colorOffsets[index * 4 + 1] = ((argb shr 8) and 0xFF) / 255f
        colorOffsets[index * 4 + 2] = (argb and 0xFF) / 255f
        // ushr keeps the alpha byte positive for colors whose top bit is set.
        colorOffsets[index * 4 + 3] = ((argb.ushr(24)) and 0xFF) / 255f

    }

    /**
     * Sets the color of a single corner vertex using a Flash integer color, with alpha 1.
     *
     * @param index  corner vertex index (0..3)
     * @param rgb    24-bit color in `0xRRGGBB` format
     */
    open fun setVertexRgb(index: Int, rgb: Int) {
        setVertexRgbAlpha(index, rgb, 1f)
    }
}
