/*
 * Builds bitmap texture load tasks from a resource locator or a plain path, both backed by
 * BitmapTextureLoader, and passes an optional target texture through.
 */
package rs.lib.mp.pixi

import app.flags.ResourceLocator
import texture.BitmapTextureLoader

object BitmapTextureTaskFactory {
    fun createFromLocator(renderer: MpPixiRenderer, locator: ResourceLocator, texture: Texture? = null): MpBitmapTextureLoadTask {
        return BitmapTextureLoader(renderer, locator, texture)
    }

    fun createFromPath(renderer: MpPixiRenderer, path: String, texture: Texture? = null): MpBitmapTextureLoadTask {
        return BitmapTextureLoader(renderer, path, texture)
    }
}
