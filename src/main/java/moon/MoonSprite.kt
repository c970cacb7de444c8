/*
 * Moon graphic made of a back disc, a body image and a 16-frame shadow animation stacked in that
 * order, all pivoted at their centres. Owners set the phase through applyPhase, which maps
 * progress to a shadow frame or hides the shadow. They set tint through applyColor and shadow
 * orientation through setShadowRotation. In debug mode the sprite is interactive, and each tap
 * steps the phase by 0.05.
 */
package moon

import app.core.DebugFlags
import app.ui3.TapListener
import text.CharClass
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureAnimation
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion

public class MoonSprite(atlas: AtlasRegionMap) : DisplayObjectContainer() {
    private val shadowClip: TextureAnimation
    private val backImage: TextureBitmap
    public val bodyImage: TextureBitmap
    private var phase = 0f
    private val tapListener = TapListener()

    init {
        name = "Moon"
        if (DebugFlags.debugMode) {
            isInteractive = true
        }

        // Loads the 16 phase regions with a zero-padded index; a missing region throws at
        // checkNotNull.
        val frames = ArrayList<TextureRegion>()
        var i = 0
        while (i < 16) {
            val region = atlas.getRegion("moon_phase_" + CharClass.padTwoDigits(i))
            frames.add(checkNotNull(region))
            i++
        }

        backImage = TextureBitmap(atlas.getRegion("moon_back"))
        backImage.name = "back"
        backImage.pivotX = backImage.width / 2
        backImage.pivotY = backImage.height / 2
        addChild(backImage)

        // The body always shows the last phase frame; only the shadow animation changes with
        // phase.
        bodyImage = TextureBitmap(frames[15])
        bodyImage.name = "body"
        bodyImage.pivotX = bodyImage.width / 2
        bodyImage.pivotY = bodyImage.height / 2
        bodyImage.frame = 1
        addChild(bodyImage)

        shadowClip = TextureAnimation(frames.toTypedArray())
        shadowClip.name = "shadow"
        shadowClip.pivotX = shadowClip.width / 2
        shadowClip.pivotY = shadowClip.height / 2
        shadowClip.color = 0xffffff
        // The shadow is drawn 10% larger than its frame size.
        shadowClip.scale = 1.1f
        addChild(shadowClip)
    }

    /**
     * The tap listener is attached on add and detached on remove, only in debug mode, matching the
     * interactive flag set in init.
     */
    protected override fun doAdded() {
        super.doAdded()

        if (DebugFlags.debugMode) {
            tapListener.attach(this, tapHandler)
        }
    }

    override fun doRemoved() {
        super.doRemoved()

        if (DebugFlags.debugMode) {
            tapListener.detach()
        }
    }

    /**
     * Tints the back and shadow only; the body is tinted through its colour transform by MoonBox.
     */
    public fun applyColor(value: Int) {
        backImage.color = value
        shadowClip.color = value
    }

    private val tapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            // Each tap adds 0.05 and wraps to 0 once the phase passes 1.02, e.g. 1.0 becomes 1.05
            // and then resets.
            phase += 0.05f
            if (phase > 1.02) {
                phase = 0f
            }
            applyPhase(phase)
        }
    }

    public fun applyPhase(progress: Float) {
        val index = CycleController.toIndex(progress)
        // a negative index hides the shadow
        val isVisible = index >= 0
        shadowClip.isVisible = isVisible
        if (isVisible) {
            // Frames play in reverse: index 0 shows frame 15 and index 15 shows frame 0.
            shadowClip.gotoFrame(15 - index)
        }
    }

    public fun setShadowRotation(rad: Float) {
        shadowClip.rotation = rad
    }
}
