/*
 * Fills a poster board at pseudo-depth 205 with one of ten poster images, picked at random at
 * attach setup, scaled to cover the stub placeholder, shifted by a random horizontal offset and
 * clipped to the stub's bounds before the stub is removed. Its snow, body and container children
 * are then coloured with the snow, plain and light transforms, on attach and on all- or
 * light-flagged updates.
 */
package app.scene2

import app.core.DebugFlags
import landscape.LandscapeDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap as Sprite

class PosterLayer(path: String) : LandscapePart(path) {
    private var poster: Sprite? = null
    private var posterHeight = 0f
    private val clipRect = Rectangle()

    private fun refreshColors() {
        applyColorTransforms()
    }

    private fun applyColorTransforms() {
        container.getChildByNameOrNull("snow")?.let { snow ->
            val colorTransform = snow.requestColorTransform()
            context2.renderLayer(colorTransform, 205f, "snow")
            snow.applyColorTransform()
        }

        container.getChildByName("body").let { body ->
            val colorTransform = body.requestColorTransform()
            context2.renderLayer(colorTransform, 205f)
            body.applyColorTransform()
        }

        container.getChildByName("container").let { containerChild ->
            val colorTransform = containerChild.requestColorTransform()
            context2.renderLayer(colorTransform, 205f, "light")
            containerChild.applyColorTransform()
        }
    }

    override fun onInit() {
        setPseudoZ(205f)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all) {
            refreshColors()
            return
        }
        if (delta.light) {
            applyColorTransforms()
        }
    }

    override fun onAttachSetup() {
        // Random poster number, fixed when the debug flag is set
        var num = (RandomSource.nextFloat() * 10).toInt()
        if (DebugFlags.isDebug) {
            num = 5
        }
        // The zero-based index becomes one-based, so the debug value 5 picks Poster6.
        num += 1
        val name = "Poster$num"

        val existing = container.getChildByName("container") as DisplayObjectContainer
        val stub = existing.getChildByName("stub") as Sprite

        poster = findDob(name) as Sprite?
        val local = poster ?: return

        // Scale the poster to cover the stub, then clip it to the stub's bounds
        posterHeight = stub.getHeight()
        var scale = posterHeight / local.getHeight()
        // Example: a 100x50 stub and a 200x200 poster give a height scale of 0.25; the scaled
        // width 50 is under 100, so the scale becomes 0.5, covering 100x100.
        if (stub.getWidth() > local.getWidth() * scale) {
            scale = stub.getWidth() / local.getWidth()
        }

        local.scaleX = scale
        local.scaleY = scale
        // Shifts left by a random share of the overhang, so a random slice shows through the clip.
        local.x = -RandomSource.nextFloat() * (local.getWidth() - stub.getWidth())
        local.y = stub.getHeight() / 2f - local.getHeight() / 2f

        existing.clipRect = clipRect
        clipRect.x = 0f
        clipRect.y = 0f
        clipRect.width = stub.getWidth()
        clipRect.height = stub.getHeight()

        existing.addChildAt(local, 0)
        if (stub.parent != null) {
            existing.removeChild(stub)
        }

        refreshColors()
    }

    override fun onDetach() {
    }

    companion object {
    }
}
