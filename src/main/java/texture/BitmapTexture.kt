/*
 * Texture whose pixels come from a bitmap loaded by path or by ResourceLocator. The two source
 * constructors install a factory that makes BitmapTextureLoader tasks for this texture.
 * createTexture later turns the held data into a GL texture, frees the bitmap and reports the
 * result to native code.
 */
package texture

import app.flags.ResourceLocator
import app.telemetry.CrashReporting
import app.core.Log2
import rs.lib.android.RsAndroidNative
import rs.lib.mp.pixi.FeatureFlags
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Texture

class BitmapTexture : Texture {
    var path: String? = null
        private set
    var locator: ResourceLocator? = null
        private set

    /**
     * Builds a texture for a given index and marks it loaded at once, with no path or locator.
     */
    constructor(manager: MpTextureManager, index: Int) : super(manager, index)
    {
        loaded = true
    }

    /**
     * Delegates to the index constructor with quality, so loaded is set there as well before the
     * factory is installed.
     */
    constructor(manager: MpTextureManager, path: String, quality: Int, minHeight: Int) : this(manager, quality) {
        this.path = path
        name = path + ", renderer=" + manager.getRenderer().name
        this.minHeight = minHeight
        loadTaskFactory = BitmapTextureLoader.BitmapTextureFactory(this)
    }

    constructor(manager: MpTextureManager, locator: ResourceLocator, quality: Int, minHeight: Int) : this(manager, quality)
    {
        name = path + locator + ", renderer=" + manager.getRenderer().name
        this.locator = locator
        this.minHeight = minHeight
        loadTaskFactory = BitmapTextureLoader.BitmapTextureFactory(this)
    }

    /**
     * Returns true at once if a GL texture already exists and false if no data is held yet.
     * Otherwise it builds the GL texture from the data, clears the bitmap and notifies native code
     * with the index, GL id and size.
     */
    override fun createTexture(): Boolean {
        if (isGlCreated) {
            RsAndroidNative.onTextureLoad(index, glId, width, height)
            return true
        }

        if (!hasData) {
            return false
        }
        // Having data while bitmap or data is null is treated as fatal: path, name and locator are
        // attached to the crash report before throwing.
        if (bitmap == null || data == null) {
            CrashReporting.setStringKey("path", this.path)
            CrashReporting.setStringKey("name", this.name)
            CrashReporting.setStringKey("resource", "" + this.locator)
            throw NullPointerException("bitmap is null")
        }

        if (FeatureFlags.mainTrace) Log2.i("buildGlTextureFromRsBitmap(), path=" + this.path + ", texture.filter=" + this.flags + ", name=" + this.name)

        val created = createTextureFromData(data)
        // The bitmap is cleared only after the GL texture has been built from the data.
        clearBitmap()
        RsAndroidNative.onTextureLoad(index, glId, width, height)
        return created
    }
}
