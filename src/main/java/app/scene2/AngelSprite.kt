/*
 * Supplies the "Angel" container from the sprite tree as a scene item and keeps its colour in step
 * with the scene's light: the light-keyed transform from context2 at depth 225 is applied at
 * attach setup and again on each update flagged all or light.
 */
package app.scene2

import landscape.LandscapeDelta
import landscape2.SpriteItem
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class AngelSprite(path: String) : SpriteItem("landscape/town/angel", path, null) {
    
    private fun applyLightTransform() {
        // Fails fast when called before the display object exists.
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        val colorTransform = dob.requestColorTransform()
        context2.renderLayer(colorTransform, 225f, "light")
        dob.applyColorTransform()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            applyLightTransform()
        }
    }

    override fun onAttached2() {
    }

    override fun onDetaching() {
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        return spriteTree.findDisplayObject("Angel") as DisplayObjectContainer
    }

    override fun isReadyToLoad(): Boolean {
        return true
    }

    override fun onAttachSetup() {
        super.onAttachSetup()
        applyLightTransform()
    }
}
