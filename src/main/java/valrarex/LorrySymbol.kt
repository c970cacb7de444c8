/*
 * Builds a lorry street actor that carries one of seven decorations, picked by weight when
 * ensureSizeSet calls createDecoration, which also draws a ColorStyle from that decoration's list
 * and adds the decoration sprite to the container. applyColorTransforms then tints the color1,
 * color2 and color3 layers with the style's base, light and dark colors and recolors the
 * decoration's parts. selectSymbol picks symbol names per decoration, and the direction setter
 * mirrors the pizza neon logo. decorationMc is lateinit and only createDecoration assigns it, so
 * that call has to come before any recoloring or direction change.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import random.RandomSource
import app.street.StreetLife
import text.CharClass
import color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class LorrySymbol(streetLife: StreetLife) : CarActor(streetLife, "LorrySymbol") {
    private lateinit var style: ColorStyle
    private lateinit var decoration: Decoration
    private lateinit var decorationMc: DisplayObject
    /**
     * Counts state-1 symbol picks for the pizza decoration; its parity alternates between two
     * symbol names.
     */
    private var tarantellaIndex: Int = 0
    /**
     * Starts at -1, which matches no key, so selectSymbol uses the base class until a decoration
     * is chosen.
     */
    private var decorationKey: Int = 0
    /**
     * Sized by keyCounter, which the companion has already advanced to 7, giving one slot per
     * decoration key.
     */
    @JvmField
    var decorationWeights: FloatArray = FloatArray(keyCounter)

    /**
     * The decoration is created first so that style and decorationMc, both read by
     * applyColorTransforms, are set and the sprite is in the container before the base sizing
     * runs.
     */
    override fun ensureSizeSet() {
        createDecoration()
        super.ensureSizeSet()
    }

    /**
     * Writes go through setDirectionValue so that the decoration follows each change of direction.
     */
    override var direction: Int
        get() = super.direction
        set(value) = setDirectionValue(value)

    init {

        setBaseScale(160.55f)
        addHeadLight(72f, -27f)
        decorationKey = -1

        // Hot dog gets the smallest weight at 0.1 and ice cream the largest at 0.8.
        decorationWeights[iceCreamKey] = 0.8f
        decorationWeights[pizzaKey] = 0.5f
        decorationWeights[postKey] = 0.5f
        decorationWeights[pizzaKey] = 0.5f
        decorationWeights[milkKey] = 0.4f
        decorationWeights[meatKey] = 0.4f
        decorationWeights[breadKey] = 0.5f
        decorationWeights[hotDogKey] = 0.1f
        defaultSymbolNames = arrayOf(Registry.getSymbolName(5))
        setSpeedMultiplier(1f)

    }

    private class Decoration(val name: String, val x: Float, val y: Float, val styles: Array<ColorStyle> = breadStyles) {
    }


    /**
     * Replaces the key and style chosen by createDecoration; a null style draws a random one from
     * the decoration's list, and a key outside the seven in decorationsByKey makes the !! throw.
     */
    fun setDecoration(decoration: Int, style: ColorStyle?) {
        decorationKey = decoration
        this.decoration = decorationsByKey[decoration]!!
        this.style = style ?: RandomUtils.randomElement(this.decoration.styles)
    }

    /**
     * Pizza, ice cream and milk decorations use their own symbol names; every other key, including
     * -1, falls through to the base selection.
     */
    override fun selectSymbol() {
        if (decorationKey == pizzaKey) {
            var symbolName = "tarantella-01"
            if (getState() == 1) {
                // The index is incremented before the test, so the first state-1 call gets 1 and
                // "tarantella-02", and the next gets 2 and "tarantella-03".
                symbolName = "tarantella-0" + (if (++tarantellaIndex % 2 == 0) "3" else "2")
            }
            setSymbol(symbolName, 1f)
            return
        }

        if (decorationKey == iceCreamKey) {
            var symbolName = "entertainer-01"
            if (getState() == 1) {
                symbolName = "entertainer-03"
            }
            // Applied after the state check, so in either state about one call in five shows
            // "entertainer-02" instead.
            var r = RandomSource.nextDouble()
            if (r < 0.2) {
                symbolName = "entertainer-02"
            }
            setSymbol(symbolName, 1f)
            return
        }

        if (decorationKey == milkKey) {
            // The suffix comes from RandomUtils.lerpInt(1, 4), padded by CharClass.padTwoDigits.
            var no = CharClass.padTwoDigits(RandomUtils.lerpInt(1, 4))
            setSymbol("moo-"+no, 1f)
            return
        }

        super.selectSymbol()
    }

    /**
     * Each color layer that exists is tinted with one of the style's colors, blended with the
     * actor's own colorTransform, and then the decoration is recolored.
     */
    override fun applyColorTransforms() {
        super.applyColorTransforms()
        var container = container
        var name = "color1"
        var dob = container.getChildByNameOrNull(name)
        if (dob != null) {
            // layerColorTransform is shared by all three layers, so its tint is set again before
            // each blend.
            ColorTransform.setTintColor(layerColorTransform, style.baseColor)
            ColorTransform.interpolate(layerColorTransform, colorTransform)
            dob.setColorTransform(layerColorTransform)
        }

        name = "color2"
        dob = container.getChildByNameOrNull(name)
        if (dob != null) {
            ColorTransform.setTintColor(layerColorTransform, style.lightColor)
            ColorTransform.interpolate(layerColorTransform, colorTransform)
            dob.setColorTransform(layerColorTransform)

        }

        name = "color3"
        dob = container.getChildByNameOrNull(name)
        if (dob != null) {
            ColorTransform.setTintColor(layerColorTransform, style.darkColor)
            ColorTransform.interpolate(layerColorTransform, colorTransform)
            dob.setColorTransform(layerColorTransform)
        }

        updateDecorationColors()
    }

    /**
     * Does nothing when the value is unchanged, so the neon logo is only re-mirrored on a real
     * change.
     */
    private fun setDirectionValue(value: Int) {
        if (direction == value) return
        super.direction = value
        updateDecorationDirection()
    }

    fun createDecoration() {
        // The offsets are stored unscaled: with landscapeVectorScale at 1 the pizza sprite sits at
        // x = -65.75 × 0.85 = -55.8875.
        val scale = landscapeVectorScale * 0.85f
        val spriteTree = streetLife.actorsSpriteTree

        // Overwrites any key set earlier, including the -1 from the constructor.
        decorationKey = RandomUtils.weightedIndex(decorationWeights)
        decoration = decorationsByKey[decorationKey]!!
        style = RandomUtils.randomElement(decoration.styles)
        decorationMc = spriteTree.getDisplayObject("Lorry" + CharClass.capitalize(decoration.name))
        decorationMc.x = decoration.x * scale
        decorationMc.y = decoration.y * scale
        var container = this.container
        container.addChild(decorationMc)

        if (decorationKey == pizzaKey) {
            // The pizza sprite must be a container with "neonLogo" and "flag" children; each is
            // shown independently with a 0.5 chance.
            var neonLogo = (decorationMc as DisplayObjectContainer).getChildByName("neonLogo")
            neonLogo.isVisible = RandomSource.nextDouble() < 0.5
            var flag = (decorationMc as DisplayObjectContainer).getChildByName("flag")
            val isRandomTrue: Boolean = RandomSource.nextDouble() < 0.5

            flag.isVisible = if (isRandomTrue) true else false

            // Without the flag the neon logo moves down into its place
            if (!flag.isVisible) {
                neonLogo.y = neonLogo.y + 8 * scale
            }
        }
    }

    /**
     * A visible neon logo takes lightColorTransform, while a visible flag or pizza takes the
     * actor's colorTransform.
     */
    private fun updateDecorationColors() {
        var lightSet = false
        if (decorationMc is DisplayObjectContainer) {
            var neonLogo: DisplayObject? = (decorationMc as DisplayObjectContainer).getChildByNameOrNull("neonLogo")
            if (neonLogo != null && neonLogo!!.isVisible) {
                neonLogo!!.setColorTransform(lightColorTransform)
                lightSet = true
            }
            var flag: DisplayObject? = (decorationMc as DisplayObjectContainer).getChildByNameOrNull("flag")
            if (flag != null && flag!!.isVisible) {
                flag!!.setColorTransform(colorTransform)
                lightSet = true
            }
            var pizza: DisplayObject? = (decorationMc as DisplayObjectContainer).getChildByNameOrNull("pizza")
            if (pizza != null && pizza!!.isVisible) {
                pizza!!.setColorTransform(colorTransform)
                lightSet = true
            }
        }
        // When none of those three children is visible, or the sprite is not a container, the
        // whole decoration gets the actor's colorTransform.
        if (!lightSet) {
            decorationMc.setColorTransform(colorTransform)
        }
    }

    private fun updateDecorationDirection() {
        var neonLogo: DisplayObject? = (decorationMc as? DisplayObjectContainer)?.getChildByNameOrNull("neonLogo")
        if (neonLogo != null) {
            // Direction 2 keeps the logo unmirrored; every other value flips it with scaleX -1.
            neonLogo.scaleX = if (direction == 2) 1f else -1f
        }
    }

    companion object DecorationFactory {
        /**
         * Also the default style list of Decoration, so the bread entry, which passes no list,
         * uses it.
         */
        private val breadStyles: Array<ColorStyle> =
                arrayOf(ColorStyle(0xECD6AF, 0xECD6AF, 0x84B8D1),
                        ColorStyle(0xF2E8CD, 0xECD6AF, 0x84B8D1),
                        ColorStyle(0xBF8055),
                        ColorStyle(0xF2E8CD),
                        ColorStyle(0xC7B390))

        private val milkStyles: Array<ColorStyle> = arrayOf(ColorStyle(0xDBE3EA))

        private val meatStyles: Array<ColorStyle> =
        arrayOf(
            ColorStyle(0xB5595E),
            ColorStyle(0xECD6AF),
            ColorStyle(0xC7B390)
        )

        private val pizzaStyles: Array<ColorStyle> =
                arrayOf(ColorStyle(0xF2E8CD, 0x927D58, 0x927D58),
                        ColorStyle(0xF2E8CD),
                        ColorStyle(0xECD6AF),
                        ColorStyle(0xC7B390),
                        ColorStyle(0xF2E8CD, 0x84B8D1, 0x84B8D1), ColorStyle(0xECD6AF, 0xD96446, 0x388D38))

        private val iceCreamStyles: Array<ColorStyle> =
        arrayOf(
            ColorStyle(0xF2E8CD, 0xFFB4BF, 0xFFB4BF),
            ColorStyle(0xF2E8CD, 0xA4D2A8, 0xA4D2A8),
            ColorStyle(0xF2E8CD, 0x84B8D1, 0x84B8D1)
        )

        private val hotDogStyles: Array<ColorStyle> = arrayOf(ColorStyle(0xC7B390))

        private val postStyles: Array<ColorStyle> = arrayOf(ColorStyle(0x4E7EAF, 0x84B8D1, 0x84B8D1))

        /**
         * Must be declared before the keys, which take 0 through 6 in declaration order: pizza 0
         * up to post 6.
         */
        private var keyCounter = 0

        // Keys index both decorationWeights and decorationsByKey
        val pizzaKey: Int = keyCounter++
        val iceCreamKey: Int = keyCounter++
        @JvmField
        val hotDogKey: Int = keyCounter++
        @JvmField
        val breadKey: Int = keyCounter++
        val milkKey: Int = keyCounter++
        val meatKey: Int = keyCounter++
        val postKey: Int = keyCounter++

        private val decorationsByKey: HashMap<Int, Decoration> = run {
            // Each key maps to a sprite name, an unscaled offset and a style list;
            // createDecoration and setDecoration both look keys up here.
            val map = HashMap<Int, Decoration>()
            map[pizzaKey] = Decoration("pizza", -65.75f, -128.05f, pizzaStyles)
            map[iceCreamKey] = Decoration("iceCream", -70.30f, -113.65f, iceCreamStyles)
            map[hotDogKey] = Decoration("hotDog", -109.6f, -138.05f, hotDogStyles)
            map[breadKey] = Decoration("bread", -66.2f, -91.9f)
            map[milkKey] = Decoration("milk", -69.45f, -96.6f, milkStyles)
            map[meatKey] = Decoration("meat", -75.25f, -96.9f, meatStyles)
            map[postKey] = Decoration("post", -31.8f, -79f, postStyles)
            map
        }

    }

}
