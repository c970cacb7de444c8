/*
 * Places the new-year tree in the landscape as a sprite item, but only once garlands are visible.
 * Garland-visibility events and full or day updates re-check the load state. When the sprite is
 * built, a TreeDecorator takes over colouring, and visibility turns its garland on and off. The
 * decorator is disposed when the item detaches.
 */
package landscape.newyear

import landscape.LandscapeDelta
import landscape2.SpriteItem
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class NewyearTreePart(pseudoZ: Float, name: String?, tag: String?) :
    SpriteItem("landscape/share/newyearTree", name, tag) {
    private var treeDecorator: TreeDecorator? = null
    /**
     * Kept in a field so that onDetach can remove the same instance it added.
     */
    private val refreshListener = ObjectEventListener<Any?> { updateLoadState() }

    init {
        setPseudoZ(pseudoZ)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (!delta.all && !delta.day) return
        updateLoadState()
    }

    override fun onVisibleChanged(value: Boolean) {
        treeDecorator?.setGarlandActive(value)
    }

    override fun onAttached2() {
    }

    override fun onDetaching() {
        treeDecorator?.dispose()
        treeDecorator = null
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        val tree = spriteTree.findDisplayObject("NewyearTreeSymbol") as DisplayObjectContainer
        val decorator = TreeDecorator(requireContext(), tree)
        // The item's pseudoZ doubles as the light strength that the decorator passes to
        // renderLayer.
        decorator.setLightStrength(pseudoZ)
        // The garland flickers from the start only if the item is already playing.
        decorator.setGarlandActive(isPlaying())
        treeDecorator = decorator
        tree.scaleX = getScale()
        tree.scaleY = getScale()
        return tree
    }

    override fun isReadyToLoad(): Boolean {
        return context2.particles.isGarlandsVisible()
    }

    override fun onAttachSetup() {
        super.onAttachSetup()
        // Registered after the base setup and removed before the base onDetach, so it stays live
        // only while the item is attached.
        context2.particles.garlandsVisibleEvent.addListener(refreshListener)
    }

    override fun onDetach() {
        context2.particles.garlandsVisibleEvent.removeListener(refreshListener)
        super.onDetach()
    }
}
