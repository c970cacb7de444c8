/*
 * Draws a texture region, sized either from the region's frame scaled by the texture ratio or from
 * four explicit corner vertices. setSize, setWidth and setHeight write those vertices and reset
 * scale. The scale setter folds in the texture's own scale unless the bitmap is unscaled, and
 * always re-applies the flip sign to scaleX. Color transforms are resolved as in the container,
 * then copied into per-corner multiplier and offset arrays.
 */
package rs.lib.mp.pixi

import color.ColorTransform

open class TextureBitmap(
        @JvmField var textureRef: TextureRegion?,
        private val unscaled: Boolean = false) : DisplayObjectContainer(), Sized {

    companion object {

    }

    /**
     * Either 1 or -1, multiplied into scaleX by init, setFlipped and the scale setter.
     */
    private var flipSign: Float = 1f
    private var flipped: Boolean = false
    /**
     * Four slots per corner, corner index × 4 up to +3. Multipliers start as identity 1s and
     * offsets start at 0.
     */
    @JvmField var colorMultipliers = kotlin.floatArrayOf(
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f,
            1f, 1f, 1f, 1f)
    @JvmField var colorOffsets = kotlin.floatArrayOf(
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f)
    @JvmField
    var frame: Int = 0
    /**
     * 1 means "use the texture's flags", as resolved in getFrameMode.
     */
    @JvmField var frameMode = 1
    private var keepAspect = false
    /**
     * Stays null until setVertex is first called; once set, it takes over from the texture frame
     * in getWidth and getHeight.
     */
    @JvmField var vertices: FloatArray? = null// x,y of the four corners


    init {
        isRenderable = true

        // flipSign is still 1 here, so only the texture scale takes effect.
        if (textureRef != null && !unscaled) {
            super.scale = textureRef!!.texture.scale
            super.scaleX = super.scaleX * flipSign
        }
    }

    override fun setSize(w: Float, h: Float) {
        /*
        1  2
        4  3
         */
        setVertex(0, 0f, 0f)
        setVertex(1, w, 0f)
        setVertex(2, w, h)
        setVertex(3, 0f, h)

        // reset scale as vertices now keep the size
        super.scale = 1f
    }

    override fun doAdded() {
        val texture = textureRef?.texture
        if (texture != null) {
            // A texture its manager no longer lists is rejected, with every registered texture's
            // name and hash added to the message.
            if (!texture.manager.containsTexture(texture)) {
                val textures = texture.manager.getTextures()
                val n = textures.size
                var debug = ""
                for (i in 0 until n) {
                    val texture2 = textures[i]
                    debug += "texture, name=" + texture2.name + ", hash=" + texture2.hashCode() + "\n"
                }
                val message = "texture is not registered" + ", texture.name=" + texture.name + ", disposed=" + texture.disposed + ", baseTexture=" + texture.hashCode()
                throw RuntimeException(message + "\ntextures...\n" + debug)
            }
        }
        super.doAdded()
    }


    fun getColorOffsets() = colorOffsets

    override fun getHeight(): Float {
        val vertices = vertices;
        if (vertices != null) {
            // vertices[5] is the y of corner index 2 and vertices[3] is the y of corner index 1.
            // After setSize(40, 30) that gives 30 × scale.
            return (scale * Math.max(0f, vertices[5] - vertices[3])).toFloat()
        }
        with(textureRef) {
            if (this != null) {
                val frame = this.frame;
                if (frame != null) {
                    // Example: a frame 200 high, ratio 2 and scaleY 1 give 100.
                    return Math.abs(scaleY * frame.height / getTextureScale())
                }
            }
        }

        return 0f
    }

    override fun getWidth(): Float {
        val vertices = vertices;
        if (vertices != null) {
            // vertices[2] is the x of corner index 1 and vertices[0] is the x of corner index 0.
            return (scale * Math.max(0f, vertices[2] - vertices[0])).toFloat()
        }
        with(textureRef) {
            if (this != null) {
                val frame = this.frame;
                if (frame != null) {
                    return Math.abs(scale * frame.width / getTextureScale())
                }
            }
        }

        return 0f
    }

    fun getFrameMode(): Int {
        var frameMode = this.frameMode
        if (frameMode == 1) {
            // With no texture reference, the default mode 1 is returned.
            val texture = textureRef ?: return 1
            frameMode = texture.texture.flags
        }

        return frameMode
    }

    override fun hitTest(localX: Float, localY: Float): Boolean {
        val hitRect = this.hitRect
        if (hitRect != null) {
            return super.hitTest(localX, localY)
        }

        var width = getWidth()
        var height = getHeight()

        // Edges are excluded: a point exactly at 0 or at width misses.
        var hitTest = localX > 0 && localX < 0 + width && localY > 0 && localY < 0 + height

        return hitTest
    }

    fun getColorMultipliers() = colorMultipliers

    /**
     * Throws IllegalStateException when no texture reference is set, and so does getTextureScale.
     */
    fun getTextureRef() = checkNotNull(textureRef)

    fun getTextureScale(): Float {
        return getTextureRef().texture.ratio
    }

    fun getVertices() = vertices

    fun isTextureLoaded() = textureRef != null && textureRef!!.texture != null && textureRef!!.texture.retained

    fun setFrameMode(value: Int) {
        frameMode = value
    }

    fun setTexture(value: TextureRegion) {
        setTextureRef(value)
    }

    fun setTextureRef(value: TextureRegion?) {
        // Only the reference changes; the scale applied in init is not recomputed.
        if (textureRef == value) return

        textureRef = value
    }

    fun setColorTransform2(index: Int, colorTransform: FloatArray) {
        // Example: index 2 writes slots 8–11. Transform entries 0–3 go to multipliers and entries
        // 4–7 go to offsets.
        val i0 = index * 4 + 0
        val i1 = index * 4 + 1
        val i2 = index * 4 + 2
        val i3 = index * 4 + 3

        var cm = colorMultipliers
        cm[i0] = colorTransform[0]
        cm[i1] = colorTransform[1]
        cm[i2] = colorTransform[2]
        cm[i3] = colorTransform[3]
        var co = colorOffsets
        co[i0] = colorTransform[4]
        co[i1] = colorTransform[5]
        co[i2] = colorTransform[6]
        co[i3] = colorTransform[7]
    }

    fun setVertex(index: Int, x: Float, y: Float) {
        var v = vertices

        if (v == null) {
            // Allocated on first use, so corners not yet set stay at (0, 0).
            v = FloatArray(8)
            vertices = v
        }

        val index2 = index * 2
        v[index2 + 0] = x
        v[index2 + 1] = y
    }

    fun setFlipped(value: Boolean) {
        if (flipped == value) return
        val frame = getTextureRef().frame

        flipSign = (if (value) -1 else 1).toFloat()

        // The pivot moves to the frame's right edge so the mirrored image stays over the same
        // area.
        scaleX = Math.abs(scaleX) * flipSign
        pivotX = (if (value) frame.width / getTextureScale() else 0f)
        flipped = value
    }

    override fun setHeight(height: Float) {
        /*
        1  2
        4  3
        */
        val w = getWidth() / scale

        setVertex(0, 0f, 0f)
        setVertex(1, w, 0f)
        setVertex(2, w, height)
        setVertex(3, 0f, height)

        scaleY = 1f
    }

    override var scale: Float
        get() = super.scale
        set(value) {
        if (unscaled || textureRef == null) {
            super.scale = value
        } else {
            // Example: value 1.5 with a texture scale of 2 stores 3.
            super.scale = value * getTextureRef().texture.scale
        }
        scaleX = scaleX * flipSign
    }

    override fun setWidth(width: Float) {
        /*
        1  2
        4  3
        */
        val rm = if (keepAspect && width != 0f) width / width else 1f
        // Without vertices, getHeight / scaleY gives the frame height divided by the ratio. Corner
        // 0 stays at its existing value.
        val h = getHeight() / scaleY * rm

        setVertex(1, width, 0f)
        setVertex(2, width, h)
        setVertex(3, 0f, h)

        scaleX = 1f
    }

    override fun updateColorTransform() {
        val parentCct = if (parent != null) parent!!.compositeColorTransform else null

        var newCct: FloatArray?

        if (parentCct == null) {
            newCct = getColorTransform()
            // Setting compositeColorTransform also overwrites lastColorTransform through the
            // container's setter.
            compositeColorTransform = null
        } else if (getColorTransform() == null) {
            compositeColorTransform = null
            newCct = parentCct
        } else {
            if (compositeColorTransform == null) {
                compositeColorTransform = ColorTransform.create()
            }
            newCct = ColorTransform.combine(getColorTransform(), parentCct, compositeColorTransform)
        }

        isColorTransformInvalid = false
        // With neither an own nor a parent transform, the corner arrays keep their previous
        // values.
        if (newCct == null) return

        setColorTransform2(0, newCct)
        setColorTransform2(1, newCct)
        setColorTransform2(2, newCct)
        setColorTransform2(3, newCct)
    }

    override fun wantHitTest(): Boolean {
        // Makes the container's globalHitTest use this bitmap's own hitTest instead of its
        // children.
        return true
    }

}
