/*
 * Places up to five cloud images from an atlas along the bottom of the sky layer and tints them
 * top and bottom from the weather and fog. Sky model deltas and activation call updateVisibility,
 * which shows or hides the container, picks a seed when none is set and invalidates. render then
 * lays the clouds out from that seed, tints them and sets the container alpha. Keeping the seed
 * between renders gives layoutClouds the same input until the layer is hidden, which clears it to
 * NaN.
 */
package app.sky.clouds

import app.random.RandomGenerator
import app.random.RandomUtils
import app.random.ShuffleBag
import app.sky.Sky
import app.sky.SkyPart
import app.time.TimeUtils
import color.ColorTransform
import kotlin.math.PI
import gradient.SkyDebugInfo
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.AtlasRegionMap
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap as Sprite

/**
 * Sky clouds drawn as image sprites.
 *
 * @param sky the sky part that owns this layer and provides rendering context.
 * @param atlas atlas containing the cloud region textures.
 */
class CloudSpriteLayer(
    sky: Sky,
    private val atlas: AtlasRegionMap,
) : SkyPart(sky) {


    /**
     * NaN means no seed is set; updateVisibility then picks a new one the next time the clouds are
     * shown.
     */
    private var seed = 0f

    companion object {
        /**
         * Atlas region names; createSprites makes one sprite for each.
         */
        private val layerNames = arrayOf("a1", "b", "c", "c2", "j")
    }
    /**
     * Built on first use, with each pivot centered so that position, scale and rotation act around
     * the middle.
     */
    private val lazySprites: Array<Sprite> by lazy { createSprites() }

    private val spriteContainer = DisplayObjectContainer()

    private var topColor = 0xFFFFFF
    private var bottomColor = 0xFFFFFF

    init {
        addChild(spriteContainer)
    }

    private fun createSprites(): Array<Sprite> {

        val length = layerNames.size
        val list = mutableListOf<Sprite>()
        for (i in 0..<length) {
            val layerName = layerNames[i]
            val texture = atlas.getRegion(layerName)
            val sprite = Sprite(texture)
            sprite.pivotX = sprite.getWidth() / 2
            sprite.pivotY = sprite.getHeight() / 2
            list.add(sprite)
        }

        return list.toTypedArray()
    }

    private fun getSprites(): Array<Sprite> {
        return lazySprites
    }

    private fun updateSpriteColors(sprite: Sprite) {
        // Slots 0 and 1 take the top color and slots 2 and 3 the bottom color; for a vertically
        // flipped sprite the pairs swap, so the top color stays at the visual top.
        val flipY = sprite.scaleY < 0
        val topBlend1Index = if (flipY) 2 else 0
        val topBlend2Index = if (flipY) 3 else 1
        val bottomBlend1Index = if (flipY) 0 else 2
        val bottomBlend2Index = if (flipY) 1 else 3

        // Needs the layer to be on a stage; the stage's scratch vector is reused for both colors.
        val stage = checkNotNull(stage)
        val tmp = stage.scratchVectorA

        ColorTransform.setBlend(tmp, topColor)
        sprite.setColorTransform2(topBlend1Index, tmp)
        sprite.setColorTransform2(topBlend2Index, tmp)

        ColorTransform.setBlend(tmp, bottomColor)
        sprite.setColorTransform2(bottomBlend1Index, tmp)
        sprite.setColorTransform2(bottomBlend2Index, tmp)
    }


    private fun updateVisibility() {
        val weather = context.momentModel.weather
        val sky = weather.sky
        val value = sky.clouds.value
        val valueNext = sky.cloudsNext.value

        // Clouds count as visible only for fair, partlyCloudy or mostlyCloudy.
        val cloudsVisible = "fair" == value || "partlyCloudy" == value || "mostlyCloudy" == value
        var visible = true
        // During a change toward one of those three states, with the overcast phase not yet 1, the
        // clouds stay shown whatever the current state is.
        if (weather.sky.getOvercastTransitionPhase() == 1f || !("fair" == valueNext || "partlyCloudy" == valueNext || "mostlyCloudy" == valueNext)) {
            visible = cloudsVisible
        }

        spriteContainer.isVisible = visible
        if (!visible) {
            // Clearing the seed makes the next show pick a fresh layout.
            seed = Float.NaN
            return
        }
        if (seed.isNaN()) {
            val gmt = context.momentModel.moment.gmt
            val z = RandomUtils.minuteIntervalSeed(gmt, 15f)
            val time = TimeUtils.convert(gmt)

            // New seed derived from the moment's GMT through a 15-minute interval seed.
            seed = (z + time % 1000L / 1000L) / 2f;
            invalidate()
        } else {
            invalidate()
        }
    }

    private fun updateTints() {
        // Top tint is the weather sky color, and the bottom tint is the fog color from
        // getFogColorArgb at 4500.
        topColor = context.weather.skyColor
        bottomColor = context.fog.getFogColorArgb(4500f)
        val list = spriteContainer.getChildren()
        val size = list.size
        for (i in 0..<size) {
            val o = spriteContainer.getChildAt(i)
            // layoutClouds adds only sprites to this container, so the cast holds.
            val sprite = o as Sprite
            updateSpriteColors(sprite)
        }
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val skyDelta = e.delta as SkyDebugInfo

        val delta = skyDelta.contextDelta
        // showAll always re-evaluates visibility, ignoring the delta's contents.
        if (skyDelta.showAll) {
            updateVisibility()
            return
        }

        if (delta == null) return


        if (delta.all || delta.weather) {
            updateVisibility()
        } else if (delta.light) {
            invalidate()
        }

    }


    fun layoutClouds(seed: Float) {
        // The layout is rebuilt from scratch each time; sprites go left to right until one would
        // pass the layer's width.
        spriteContainer.removeChildren()

        val random = RandomGenerator(initialSeed = seed)

        val sprites = getSprites()
        val length = sprites.size
        // The shuffle bag, seeded like the generator, picks which of the sprites comes next.
        val shuffleBag = ShuffleBag(length, length, length, seed)

        var lastX = 0f;
        for (i in 0..<length) {

            val index = shuffleBag.next()
            val sprite = sprites[index]
            // Scale is 1 to 1.4, and each axis may flip by negating its scale.
            val scale = (1 + random.next() * 0.4).toFloat()
            sprite.scaleX = scale
            sprite.scaleY = scale

            val flipX = random.next() > 0.5
            val flipY = random.next() > 0.5

            if (flipX) sprite.scaleX = -sprite.scaleX
            if (flipY) sprite.scaleY = -sprite.scaleY

            // A tilt of -10 to +10 degrees, converted to radians.
            sprite.rotation = ((random.next().toFloat() * 20f - 10f) * PI / 180f).toFloat()


            var x = lastX
            // The step is -0.2 to 0.8 sprite widths from the previous right edge, so neighbors can
            // overlap.
            x += ((random.next() - 0.2) * sprite.getWidth()).toFloat()
            if (x > this.getWidth()) break;
            // Half a width is added because the pivot is centered.
            sprite.x = x + sprite.getWidth() / 2

            // Centers sit 20 to 60 units above the point where the sprite's bottom would touch the
            // layer's bottom edge.
            var y = -20f - random.next().toFloat() * 40f
            y += this.getHeight() - sprite.getHeight() / 2
            sprite.y = y

            spriteContainer.addChild(sprite)

            lastX = x + sprite.getWidth()
            // The next sprite starts at this sprite's right edge.
            if (lastX > this.getWidth())  break;
        }

    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return

        updateVisibility()
    }

    override fun render() {

        // Layout has to come before tinting, because updateTints walks the children and flips that
        // layoutClouds just set.
        layoutClouds(seed)
        updateTints()

        // opacity follows the sky model's white alpha
        spriteContainer.alpha = 0.2f + skyModel.whiteAlpha * 0.8f

    }


}
