/*
 * Diesel locomotive sprite that gives its base class the engine-loop and horn sounds and volumes.
 * At construction it seats an engineer and mounts a headlight inside its container. Whenever color
 * transforms are applied, it retints the body, glass and headlight by depth and by day or night.
 */
package app.train

import color.ColorTransform
import landscape2.LandscapeView3
import landscape.LandscapeContext
import app.man.script.Man
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle

class DieselLocomotive(
    train: Train,
    landscapeView: LandscapeView3,
    private val locoContainer: DisplayObjectContainer,
    engineer: Man,
    private val headlight: DisplayObject
) : AbstractTrainVehicle(
    train,
    landscapeView,
    locoContainer
) {
    private val hornSoundPath = "train/diesel_horn"
    private val hornVolume = 2f
    private val loopSoundPath = "train/diesel_engine_loop.ogg"
    private val loopVolume = 0.2f

    /**
     * The named children are looked up once; if any is missing, the cast of null fails when the
     * locomotive is built.
     */
    private val bodyContainer = locoContainer.getChildByNameOrNull("body") as DisplayObjectContainer
    private val glassContainer = locoContainer.getChildByNameOrNull("glass") as DisplayObjectContainer

    private val color1Container = bodyContainer.getChildByNameOrNull("color1") as DisplayObjectContainer
    private val color2Container = bodyContainer.getChildByNameOrNull("color2") as DisplayObjectContainer
    private val topContainer = bodyContainer.getChildByNameOrNull("top") as DisplayObjectContainer

    private val colorTransform = ColorTransform.createTransform()
    private val lightTransform = ColorTransform.createTransform()
    private val glassTransform = ColorTransform.createTransform()

    init {
        val scale = landscapeView.getScale()
        // The length and every offset below are unscaled units multiplied by the view scale.
        setLength(456.7f * scale)
        topContainer.setColorLight(0x888888)
        color1Container.setColorLight(0x95392C)
        color2Container.alpha = 0.5f
        engineer.autodispose = true
        // Index 0 places the engineer before every existing child, so the body and glass are drawn
        // over him.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 45 * scale
        engineer.y = -64 * scale
        headlight.x = 17 * scale
        headlight.y = -47 * scale
        headlight.name = "head_light"
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    override fun getLoopSoundPath(): String = loopSoundPath
    override fun getHornSoundPath(): String = hornSoundPath
    override fun getHornVolume(): Float = hornVolume
    override fun getLoopVolume(): Float = loopVolume

    override fun applyColorTransforms() {
        // Nothing is retinted while the locomotive is off stage; the first call after it is staged
        // does the work.
        if (stage == null) return
        // Depth normalised by the projector scale selects the landscape's color transform for this
        // distance.
        val c = worldZ / landscapeView.projector.scale
        context.findColorTransform(this.colorTransform, c)
        this.bodyContainer.setColorTransform(this.colorTransform)
        // The glass's own transform is the target; the glassTransform field is only scratch space
        // for the tint before it is combined.
        val glassTransform = this.glassContainer.requestColorTransform()
        // Day gives a light tint at strength 0.5 and night a dark tint at 0.8; each is combined
        // with lightTransform.
        if (context.weather.isDay) {
            ColorTransform.setTintLight(this.glassTransform, 0x8C7F41, 0.5f)
            ColorTransform.combine(this.glassTransform, this.lightTransform, glassTransform)
        } else {
            ColorTransform.setTintDark(this.glassTransform, 0x73898C, 0.8f)
            ColorTransform.combine(this.glassTransform, this.lightTransform, glassTransform)
        }
        this.glassContainer.applyColorTransform()

        // The headlight is shown only when it is not day, and only then is its "light" layer transform
        // rendered.
        this.headlight.isVisible = !context.weather.isDay
        if (this.headlight.isVisible) {
            val headlightTransform = this.headlight.requestColorTransform()
            context.findColorTransform(headlightTransform, c, "light")
            this.headlight.applyColorTransform()
        }
    }
}
