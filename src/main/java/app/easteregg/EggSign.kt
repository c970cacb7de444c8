/*
 * Shows a tappable easter-egg symbol in the landscape while its egg is unfound and the landscape
 * context is visible. Tapping marks the egg found, hides the symbol and plays a bell sound panned
 * by its screen position. Listeners on the egg, the tap handler and the context keep visibility
 * and light-based coloring current, and doDispose removes all three.
 */
package app.easteregg

import app.flags.AppBuildInfo
import landscape.LandscapeDelta
import landscape2.LandscapeView3
import gl.particles.Vector2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import app.scene.WeatherStage
import app.ui3.TapListener
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.eggHunt.Egg

open class EggSign(
    val egg: Egg,
    landscapeView: LandscapeView3,
) : LandscapeActor(landscapeView, findEasterEggSymbol()) {
    private val colorLayer: DisplayObject
    private val spots: DisplayObject
    private val outline: DisplayObject
    private var tapHandler = TapListener()
    private val eggChangeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onEggChange()
        }
    }
    private val tapListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            onTap()
        }
    }
    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            onContextChange(value)
        }
    }

    init {
        name = "egg"
        autodispose = true
        // For example, density 2 gives 2 * 160 * 0.3 = 96, so a 96 by 96 size and hit area.
        val size = (AppBuildInfo.density * 160 * 0.3f).toInt()
        autoSizeAndHitArea(size, size)
        egg.onChange.add(eggChangeListener)

        colorLayer = container.getChildByName("colorLayer")
        colorLayer.setColorLight(egg.color)

        spots = container.getChildByName("spots")
        spots.isVisible = egg.spotsVisible
        spots.setColorLight(egg.spotColor)

        outline = container.getChildByName("outline")
        outline.isVisible = false

        val context = landscapeView.context
        // This visibility rule is repeated in onEggChange, so the two must stay identical.
        isVisible = !egg.isFound && context.isVisible()
        tapHandler.attach(this, tapListener)
        isInteractive = true

        // The context listener is removed in doDispose, so it does not outlive the actor.
        context.changeEvent.add(contextListener)
    }

    private fun onEggChange() {
        val context = landscapeView.context
        isVisible = !egg.isFound && context.isVisible()
    }

    private fun onTap() {
        egg.isFound = true
        isVisible = false
        playBellSound()
    }

    private fun playBellSound() {
        val context = landscapeView.context
        val soundManager = context.getSoundHandle() ?: return
        // Maps the screen x position to the range -1..1
        val offset = 2 * (screenX / landscapeView.getFullWidth()) - 1
        soundManager.startSound("core/bike_bell-01", 1.0f, offset, 0)
    }

    private fun onContextChange(e: DeltaEvent) {
        // Context events can still arrive after disposal, so a disposed actor ignores them.
        if (isDisposed) return
        // The cast assumes the context always sends a LandscapeDelta; any other delta type throws.
        val delta = e.delta as LandscapeDelta
        if (delta.all || delta.light) {
            applyColorFilter()
        }
    }

    private fun applyColorFilter() {
        // The transform is requested, then filled by the context for this actor's distance, then
        // applied; this order matters.
        val f = requestColorTransform()
        landscapeView.context.findColorTransform(f, getDistanceMeters())
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        // The filter is applied once on add, so the color matches the current light before any
        // context change arrives.
        applyColorFilter()
    }

    override fun doDispose() {
        egg.onChange.remove(eggChangeListener)
        tapHandler.detach()
        landscapeView.context.changeEvent.remove(contextListener)
        super.doDispose()
    }

    fun setWorldPosition2(container: DisplayObjectContainer, globalX: Float, globalY: Float) {
        // The input is scaled into landscape-layer space, taken to global space, then into the
        // target container's local space, all reusing one vector.
        val scale = landscapeVectorScale
        val global = Vector2(globalX * scale, globalY * scale)
        val layer = checkNotNull(landscapeView.landscapeLayer.dob)
        layer.localToGlobal(global, global)
        container.globalToLocal(global, global)
        worldX = global.values[0]
        worldY = global.values[1]
    }

    companion object {
        /**
         * This runs during the superclass call, before any field is set, and throws if the sprite
         * tree is null.
         */
        private fun findEasterEggSymbol() =
            checkNotNull(WeatherStage.getStage().sceneState.landscapeShareTask.spriteTree)
                .getDisplayObject("EasterEggSymbol")
    }
}
