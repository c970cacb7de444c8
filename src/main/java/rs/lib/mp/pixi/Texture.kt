/*
 * Wraps one OpenGL ES 2D texture with its CPU-side pixel data, size, format and filter flags, and
 * keeps a running GPU memory estimate on the owning MpTextureManager. A texture is built either
 * empty, with sizes of -1 that setBitmap fills in later, or with an explicit size and format, in
 * which case createTexture runs at once. createTextureFromData makes the GL object only when the
 * renderer is ready, and only while no glId exists. After that, setBitmap, resize and
 * drawSubTexture rewrite pixels in place, bind activates a unit and lazily rebuilds mipmaps, and
 * release or dispose tear the texture down.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import rs.lib.mp.event.EventDispatcher2
import math.MathUtils
import gl.particles.GlUtils
import app.core.Log2
import app.core.LogFlags
import app.core.MainThread
import bitmap.RsBitmap
import app.telemetry.CrashReporting

open class Texture {
    val manager: MpTextureManager
    val flags: Int
    /**
     * Set true once setBitmap has copied image data into this texture.
     */
    protected var hasData = false
        private set
    var bitmap: RsBitmap? = null
        private set
    var disposed = false
        private set
    // The ready flag of the load task that made this texture.
    var isReady = false
    var loaded = false
        protected set
    var retained = false
    var index = 0
    var loadTaskFactory: BitmapTaskBase.TaskFactory? = null
    /**
     * Guards manager.registerTexture2 so it runs at most once, whichever of setBitmap or
     * createTextureFromData reaches it first.
     */
    private var uploaded = false
    /**
     * GL texture name. -1 means no GL object exists, which isGlCreated and release rely on.
     */
    var glId = -1
    var width = -1
        private set
    var height = -1
        private set
    /**
     * Lower bound on allocated height, where -1 means none. When set, createTextureFromData
     * allocates max(height, minHeight) rows, and setBitmap raises it if an image is taller.
     */
    var minHeight: Int = -1
        protected set
    private var componentCount: Int = 0
    /**
     * Rows of real pixel data from the last setBitmap, and -1 until then. Only these rows are
     * uploaded when the allocation is taller.
     */
    private var sourceHeight = -1
    val frames = WallpaperColorsHolder()
    var scale = 1f

    var filter: Int = -1
    var wrapMode: Int = 1
    /**
     * Downscale factor applied in setBitmap when an image exceeds GlCapabilities.maxTextureSize.
     * It stays 1 otherwise.
     */
    var ratio: Float = 1f
        private set
    /**
     * Set when pixels change. bind regenerates mipmaps and clears it, but only for textures with
     * flag 8.
     */
    private var mipmapsDirty = false
    private var glTarget = 0
    private var glType = 0
    /**
     * Bytes this texture has added to the manager's reload index. release and resize subtract it
     * again before it is re-estimated.
     */
    private var gpuMemory = 0

    /**
     * Pixel bytes that createTexture uploads. clearBitmap sets this to null.
     */
    var data: ByteArray? = null
        private set
    var name: String? = null

    /**
     * Texture gl format
     */
    private var glFormat = 0
    /**
     * Texture gl internal format
     */
    private var glInternalFormat = 0
    val onChanged = EventDispatcher2()

    companion object {}

    /**
     * Creates an empty texture with byte pixels and no GL object. width and height stay -1 until
     * setBitmap or resize supplies them.
     */
    constructor(textureManager: MpTextureManager, flags: Int) {
        this.manager = textureManager
        this.flags = flags
        this.glTarget = GLES20.GL_TEXTURE_2D
        this.glType = GlUtils.byteType
    }

    /**
     * Create texture of size width x height
     * Pixel format:
     * componentCount == 1 red[0] component
     * componentCount == 2 red[0], green[1] component
     * componentCount == 3 red[0], green[1], blue[2] component
     * componentCount == 4 red[0], green[1], blue[2], alpha[3] component
     * @param width of the destination texture
     * @param height of the destination texture
     * @param componentCount, value in range 1..4
     * @param type, value 1 - 16 bit float, 2 - 32 bit float, other - byte
     */
    constructor(name: String, manager: MpTextureManager, width: Int, height: Int, componentCount: Int, flags: Int, type: Int) {
        this.manager = manager
        this.flags = flags
        this.name = name
        this.glTarget = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount

        // glFormat holds the sized internal format here. createTextureFromData later moves it to
        // glInternalFormat and replaces it with the base format from toBaseFormat.
        when (componentCount) {
            1 -> {
                glFormat = ((if (type == 1) {
                    GLES30.GL_R16F
                } else {
                    if (type == 2) GLES30.GL_R32F else GLES30.GL_R8
                }))
            }
            2 -> {
                glFormat = ((if (type == 1) {
                    GLES30.GL_RG16F
                } else {
                    if (type == 2) GLES30.GL_RG32F else GLES30.GL_RG8
                }))
            }
            3 -> {
                glFormat = ((if (type == 1) {
                    GLES30.GL_RGB16F
                } else {
                    // Byte textures with 3 or 4 components use the unsized GLES20 formats, which
                    // toBaseFormat returns unchanged.
                    if (type == 2) GLES30.GL_RGB32F else GLES20.GL_RGB
                }))
            }
            4 -> {
                glFormat = ((if (type == 1) {
                    GLES30.GL_RGBA16F
                } else {
                    if (type == 2) GLES30.GL_RGBA32F else GLES20.GL_RGBA
                }))
            }
            else -> {
                throw IllegalArgumentException("Wrong components number = $componentCount")
            }
        }
        // Both float variants use GlUtils.floatType, and any other type value keeps byte pixels.
        glType = (if (type == 1) GlUtils.floatType else if (type == 2) GlUtils.floatType else GlUtils.byteType)
        // Allocates the GL texture now with no pixel data. Without a ready renderer this returns
        // false and the texture stays without a glId.
        createTexture()
    }

    /**
     * Create bytes array texture
     * @param width of the image
     * @param height of the image
     * @param componentCount, value in range 1..4
     * @param mpData of the image
     */
    constructor(manager: MpTextureManager, width: Int, height: Int, componentCount: Int, mpData: ByteArray, flags: Int) {
        this.manager = manager
        this.flags = flags
        this.glTarget = GLES20.GL_TEXTURE_2D
        this.width = width
        this.height = height
        this.componentCount = componentCount
        this.glType = GlUtils.byteType
        // Kept so that createTexture, which reads this field, uploads these bytes as the initial
        // image.
        this.data = mpData

        this.glFormat =  when (componentCount) {
            1 -> GLES30.GL_R8
            2 -> GLES30.GL_RG8
            3 -> GLES20.GL_RGB
            4 -> GLES20.GL_RGBA
            else -> {
                throw IllegalArgumentException("Wrong components number = $componentCount")
            }
        }
        createTexture()
    }

    /**
     * Return base format of the internal format
     * @param internalFormat The value of a GL texture.INTERNAL_FORMAT.
     * @return The base format.
     * @private
     */
    private fun toBaseFormat(internalFormat: Int): Int {
        // Maps each sized GLES30 format to the base format that glTexImage2D takes as its format
        // argument, e.g. GL_RG16F to GL_RG. Unsized formats such as GL_RGBA pass through as they
        // are.
        return when (internalFormat) {
            GLES30.GL_R8 -> {
                GLES30.GL_RED;
            }
            GLES30.GL_R16F -> {
                GLES30.GL_RED
            }
            GLES30.GL_R32F -> {
                GLES30.GL_RED
            }
            GLES30.GL_RG8 -> {
                GLES30.GL_RG
            }
            GLES30.GL_RG16F -> {
                GLES30.GL_RG
            }
            GLES30.GL_RG32F -> {
                GLES30.GL_RG
            }
            GLES30.GL_RGB16F -> {
                GLES20.GL_RGB
            }
            GLES30.GL_RGB32F -> {
                GLES20.GL_RGB
            }
            GLES30.GL_RGBA16F -> {
                GLES20.GL_RGBA
            }
            GLES30.GL_RGBA32F -> {
                GLES20.GL_RGBA
            }
            else -> {
                internalFormat;
            }
        }
    }


    val isGlCreated: Boolean
        get() = glId >= 0

    /**
     * The GL object is deleted only when one exists and the renderer is ready. The memory
     * accounting is undone in either case.
     */
    fun release() {
        if (glId != -1 && manager.getRenderer().isRenderReady) {
            val value = IntArray(1)
            value[0] = glId
            GLES20.glDeleteTextures(1, value, 0)
            this.glId = -1
        }
        manager.setReloadIndex(manager.getReloadIndex() - gpuMemory)
        gpuMemory = 0

        if (FeatureFlags.enabled) {
            Log2.info("Unregister texture, ${width}x${height}, gpumem=${gpuMemory}, name=${name}, renderer.name=${manager.getRenderer().name}")
        }
    }

    /**
     * Clear bitmap object
     */
    fun clearBitmap() {
        // data is dropped at once. The bitmap reference is cleared later on the main thread
        // through setBitmap(null), which returns before touching GL.
        this.data = null
        MainThread.getController().post { setBitmap(null) }
    }

    fun markMipmapsDirty() {
        mipmapsDirty = true;
    }

    /**
     * Resize texture
     * @param w new width
     * @param h new height
     */
    fun resize(w: Int, h: Int) {
        // Without a GL object, only the new size is stored and creation is attempted.
        // createTexture returns false when no context is ready, and the stored size is kept for a
        // later attempt.
        if (!isGlCreated) {
            this.width = w
            this.height = h
            createTexture()
            return
        }
        if (this.width == w && this.height == h) return
        if (glTarget != GLES20.GL_TEXTURE_2D) return

        // Removes the old allocation from the manager total before the size changes, so the
        // re-estimate below replaces the old amount rather than adding to it.
        manager.setReloadIndex(manager.getReloadIndex() - gpuMemory)
        gpuMemory = 0
        this.width = w
        this.height = h
        val maxTextureSize = Math.max(w, h)
        // Each side is clamped on its own, so the aspect ratio is not kept: 4096x1024 with a
        // maximum of 2048 becomes 2048x1024.
        if (maxTextureSize > GlCapabilities.maxTextureSize) {
            Log2.warn("Texture.resize() texture ${name} size greater than maximum size (${w}x$h)")
            this.width = Math.min(width, GlCapabilities.maxTextureSize)
            this.height = Math.min(height, GlCapabilities.maxTextureSize)
        }

        GLES20.glBindTexture(glTarget, glId)
        // Reallocates storage with null data, so earlier pixels are not kept and must be uploaded
        // again. This uses the formats that createTextureFromData set.
        GLES20.glTexImage2D(glTarget, 0, glInternalFormat, width, height, 0, glFormat, glType, null)
        if (LogFlags.enabled) GlUtils.checkGlError("Texture.resize()")
        this.gpuMemory = estimateGpuMemory()
        manager.setReloadIndex(manager.getReloadIndex() + gpuMemory)
    }

    /**
     * Set bitmap image
     * @param image the source bitmap
     */
    fun setBitmap(image: RsBitmap?) {
        this.bitmap = image
        if (image == null) return

        val maxTextureSize = GlCapabilities.maxTextureSize
        val maxImageSize = Math.max(image.width, image.height)
        // Example: a 4096x2048 image with maxTextureSize 2048 gives a ratio of 0.5 and is resized
        // in place to 2048x1024. The min calls keep rounding from going past the limit.
        if (maxImageSize > maxTextureSize) {
            val ratio = maxTextureSize.toFloat() / maxImageSize.toFloat()
            this.ratio = ratio
            val width = (image.width * ratio).toInt()
            val height = (image.height * ratio).toInt()
            image.resize(Math.min(width, maxTextureSize), Math.min(height, maxTextureSize), 1);
        }

        // Grows the GL storage when the image no longer fits, keeping at least minHeight rows.
        // width and height are then overwritten below with the image's own size.
        if (isGlCreated && (image.width > width || image.height > height)) {
            resize(image.width, Math.max(image.height, minHeight))
        }

        this.loaded = true
        this.width = image.width
        this.height = image.height
        sourceHeight = this.height
        // Only 1- and 4-component images change the format. Other counts keep the previous
        // glFormat and componentCount.
        if (image.componentCount == 1) {
            this.glFormat = GLES20.GL_LUMINANCE
            this.componentCount = 1
        } else if (image.componentCount == 4) {
            this.glFormat = GLES20.GL_RGBA
            this.componentCount = 4
        }
        this.data = image.data
        hasData = true

        // An image taller than minHeight raises minHeight to match. The mismatch is recorded as a
        // non-fatal crash report with both heights.
        if (minHeight != -1 && minHeight < sourceHeight) {
            minHeight = sourceHeight
            CrashReporting.setIntKey("height", height)
            CrashReporting.setIntKey("minHeight", minHeight)
            CrashReporting.recordException(IllegalStateException("minHeight < height"))
        }

        if (!uploaded) {
            manager.registerTexture2(this)
            uploaded = true
        }

        // upload the new pixels into the existing gl texture
        if (isGlCreated) {
            GLES20.glBindTexture(glTarget, glId)
            GLES20.glTexSubImage2D(
                glTarget, 0,
                0, 0, width, sourceHeight,
                glFormat, glType,
                image.data?.let { ByteBuffer.wrap(it) })
            // Pixels changed, so mipmaps are rebuilt on the next bind instead of here.
            markMipmapsDirty()
        }

        // Listeners are notified even when no GL object exists yet and the pixels are only held in
        // data.
        onChanged.dispatch();
    }

    /**
     * Sets filtering and wrapping on whatever texture is bound to glTarget, so it must run after
     * glBindTexture, as createTextureFromData does. Flag bits: 8 mipmaps, 2 linear, 1 nearest,
     * 0x10 anisotropy, 0x20 repeat.
     */
    protected fun applyFilters2() {
        if ((flags and 8) != 0) { // mipmapped
            // If bits 2 and 1 are both set, linear wins here. Without mipmaps, only bit 1 is
            // tested.
            if ((flags and 2) != 0) { // linear
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST)
            } else if ((flags and 1) != 0) { // nearest
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST)
            } else { // default to linear
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            }

            GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
            // Builds mipmaps from level 0 now and clears the dirty mark, so bind does not repeat
            // the work.
            GLES20.glGenerateMipmap(glTarget)
            mipmapsDirty = false;

            // Anisotropic filtering
            if ((flags and 0x10) != 0) {
                if (GlCapabilities.maxAnisotropy > 0) {
                    // 0x84FE is GL_TEXTURE_MAX_ANISOTROPY_EXT
                    GLES20.glTexParameterf(glTarget, 0x84FE, GlCapabilities.maxAnisotropy.toFloat());
                }
            }
        } else if ((flags and 1) != 0) {
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        } else {
            // Default to linear.
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }

        if ((flags and 0x20) != 0) { // repeat
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        } else {
            // Default to clamp to edge.
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        if (LogFlags.enabled) GlUtils.checkGlError("applyFilters() \"${name}\" ${width}x${height}")
    }

    /**
     * Leaves unit GL_TEXTURE0 + index active with this texture bound to it. Mipmaps are rebuilt
     * here, on first use after a pixel change, rather than at each upload.
     */
    fun bind(index: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index)
        GLES20.glBindTexture(glTarget, glId)
        if (mipmapsDirty && (flags and 8) != 0) {
            GLES20.glGenerateMipmap(glTarget)
            mipmapsDirty = false
        }
    }

    /**
     * Logs a warning if the texture is not valid
     */
    fun check() {
        if (!GLES20.glIsTexture(glId)) {
            Log2.warn("Texture.check() glIsTexture() failed (${name})");
        }
    }

    /**
     * Bytes per pixel follow glInternalFormat: half floats take 2 per component, full floats 4,
     * RGB565 2 in total, and anything else 1 per component. With flag 8, each halved level is
     * added. For example, 256x128 RGBA bytes gives 131072 + 32768 + 8192 + 2048 + 512 + 128 + 32 +
     * 8 = 174760. Once a side reaches 0, further levels add nothing.
     */
    fun estimateGpuMemory(): Int {
        var bpp = componentCount
        var w = width
        var h = height
        val format = glInternalFormat
        if (format == GLES30.GL_R16F || format == GLES30.GL_RG16F ||
                format ==  GLES30.GL_RGB16F || format ==  GLES30.GL_RGBA16F) {
            bpp = 2 * componentCount
        } else if (format == GLES30.GL_R32F || format == GLES30.GL_RG32F ||
                format ==  GLES30.GL_RGB32F || format ==  GLES30.GL_RGBA32F) {
            bpp = 4 * componentCount
        } else if (format == GLES20.GL_RGB565) {
            bpp = 2
        }

        var bytes = w * h * bpp;
        if ((flags and 8) != 0) {
            while (w > 1 || h > 1) {
                w /= 2
                h /= 2
                bytes += w * h * bpp
            }
        }
        return bytes;
    }


    /**
     * Open so subclasses can pass other bytes to createTextureFromData. This base version uses the
     * data field.
     */
    open fun createTexture(): Boolean {
        return createTextureFromData(data)
    }

    /**
     * Returns true when a GL object already exists or has just been made, and false when the
     * renderer is not ready. The early return keeps the format swap below from running twice.
     */
    protected fun createTextureFromData(data: ByteArray?): Boolean {
        // Create the gl texture from the given data
        if (isGlCreated) return true;

        if (!manager.getRenderer().isRenderReady) {
            Log2.warn("MpTexture.createGlTexture() - gl context not bound");
            return false;
        }

        if (LogFlags.enabled) {
            manager.getRenderer().checkGlThread("createGlTexture()")
            GlUtils.checkGlError("MpTexture.createGlTexture() \"${name}\" ${width}x${height}")
        }

        // The power-of-two notice is skipped only when bit 2 is set and none of bits 1, 4, 8 or
        // 0x20 (mask 0x2d) are. This check and the size check after it only log; sizes are not
        // changed.
        if (!((flags and 2) != 0 && (flags and 0x2d) == 0)) {
            // check for non power of two textures
            val isWidthPow2 = MathUtils.isPow2(width)
            val isHeightPow2 = MathUtils.isPow2(height)
            if(!(isWidthPow2 && isHeightPow2)) {
                Log2.info("MpTexture.createGlTexture() texture \"${name}\" size is non power of two (${width}x${height})")
            }
        }
        // check capabilities
        if (Math.max(width, height) > GlCapabilities.maxTextureSize) {
            Log2.warn("MpTexture.createGlTexture() texture ${name} is larger than maximum (${width}x${height})");
        }

        // convert internal format to base format
        glInternalFormat = glFormat
        glFormat = toBaseFormat(glInternalFormat)
        val id = intArrayOf(0)
        GLES20.glGenTextures(1, id, 0)
        glId  = id[0]

        GLES20.glBindTexture(glTarget, glId)
        // Rows are read tightly packed, which matters for 1-, 2- and 3-byte pixels when width
        // times pixel size is not a multiple of 4.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        if (minHeight == -1) {
            GLES20.glTexImage2D(glTarget, 0, glInternalFormat, width, height, 0, glFormat, glType,
                if (data ==  null) null else ByteBuffer.wrap(data))
            if (LogFlags.enabled) GlUtils.checkGlError("createGlTexture() \"${name}\" ${width}x${height}")
        } else {
            // With a minimum height, storage is allocated empty at max(height, minHeight) rows and
            // only sourceHeight rows of data are copied. For example, minHeight 2048 with a
            // 1500-row bitmap leaves rows 1500 and up without data. When sourceHeight is -1, no
            // data is uploaded at all.
            val minActualHeight = this.minHeight
            this.height = Math.max(this.height, minActualHeight)
            this.minHeight = Math.max(this.minHeight, sourceHeight)
            GLES20.glTexImage2D(glTarget, 0, glInternalFormat, width, height, 0, glFormat, glType, null)
            if (sourceHeight != -1) {
                GLES20.glTexSubImage2D(glTarget, 0, 0, 0, width, sourceHeight, glFormat, glType,
                    if (data == null) null else ByteBuffer.wrap(data))
            }
            if (LogFlags.enabled) GlUtils.checkGlError("createGlTexture() \"${name}\" ${width}x${height}")
        }

        applyFilters2()
        if (!uploaded) {
            manager.registerTexture2(this)
            uploaded = true
        }
        gpuMemory += estimateGpuMemory()
        manager.setReloadIndex(manager.getReloadIndex() + gpuMemory)
        return true
    }

    /**
     * Dispose texture
     */
    open fun dispose() {
        // A second call returns at once. Only loaded textures clear their bitmap, and onDispose
        // runs before the manager unregisters the texture.
        if (disposed) return
        if (loaded)  clearBitmap()
        onDispose()
        loadTaskFactory = null
        disposed = true
        manager.unregisterTexture(this)
    }

    protected open fun onDispose() {}


    /**
     * Writes an RGBA byte image into rows offsetY through offsetY+h-1, starting at column 0. Size
     * problems are only logged. bind(0) leaves unit 0 active and may regenerate pending mipmaps
     * before the write.
     */
    fun drawSubTexture(subRsBitmap: RsBitmap, offsetY: Int) {
        val w = subRsBitmap.width
        val h = subRsBitmap.height
        if (!(MathUtils.isPow2(w) && MathUtils.isPow2(h))) {
            Log2.warn("MpTexture.drawGlSubTexture() bitmap size is non power of two (${w}x${h}), parent.name=${name}")
        }
        if (Math.max(w, h) > GlCapabilities.maxTextureSize) {
            Log2.warn("MpTexture.drawGlSubTexture() texture is larger than maximum (${w}x${h}), parent.name=${name}");
        }

        if (LogFlags.enabled) {
            manager.getRenderer().checkGlThread("drawGlSubTexture()");
            GlUtils.checkGlError("MpTexture.drawGlSubTexture() parent.name=\"${name}\" ${w}x${h}")
        }

        bind(0)
        GLES20.glTexSubImage2D(glTarget, 0,
            0, offsetY, w, h,
            GLES20.GL_RGBA, GlUtils.byteType,
            subRsBitmap.data?.let { ByteBuffer.wrap(it) })

        if (LogFlags.enabled) GlUtils.checkGlError("drawGlSubTexture() parent.name=${name} ${w}x${h}")
    }

}
