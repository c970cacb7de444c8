/*
 * Rolls a random look for a girl figure from the feels-like temperature, and paints those choices
 * onto the bones of each armature it creates. rollRareEvent fills the private flags and colours.
 * updateWeatherWeights picks pose, which is the beanie index and 0 for none. createArmature builds
 * the armature through the base class and then runs the head, clothes, hands and legs steps, which
 * only read those fields. So rollRareEvent has to run before createArmature for a new look to
 * appear.
 */
package app.man.script

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.anim.Bone2
import app.random.RandomUtils
import color.ColorUtil
import color.HslConverter
import math.MathUtil
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

open class GirlBody(private val girl: GirlContext, armatureFactory: ArmatureFactory) : ManAppearanceBase(girl, armatureFactory) {
    private var hasBangs: Boolean = false
    private var hasBackpack = false
    private var legSkinColor = 0xFFFFFF
    private var bangsFlipped: Boolean = false
    /**
     * Sized by floatCount, which the companion leaves at 5: slot 0 for no beanie plus one slot for
     * each of the four beanie kinds.
     */
    private val weatherWeights = FloatArray(floatCount)

    private var jacketColor2 = 0
    private var backpackColor = 0
    private var hasCollar = false
    private var hasJacket = false
    private var hasCoat = false
    private var hasShirt = false
    private var hasZipper = false
    private var isColdDay = false
    private var hasPants = false
    private var edgeColor = 0
    private var hairStyle = styleShort
    private var pompomColor = 0
    private var zipperColor = 0
    private var pantsColor2 = 0
    private var hasSleeves = false
    private var hasGloves = false
    private var gloveColor = 0
    private var useAltFootColor = false
    private var footColor = 0
    /**
     * Sized by shoeCount (2): index 0 is bootType and index 1 is shoeType.
     */
    private val shoeWeights = FloatArray(shoeCount)
    private var shoeStyle = bootType

    /**
     * Every colour starts white until rollRareEvent assigns it. pantsColor is inherited from the
     * base class.
     */
    init {
        pompomColor = 0xffffff
        edgeColor = 0xffffff
        jacketColor2 = 0xffffff
        zipperColor = 0xffffff
        pantsColor2 = 0xffffff
        gloveColor = 0xffffff
        pantsColor = 0xffffff
        footColor = 0xffffff
    }

    override fun rollRareEvent() {
        initSkyColor()
        // Two separate coin flips: one decides whether bangs exist, the other mirrors them in
        // applyHair.
        hasBangs = RandomSource.nextDouble() < 0.5
        bangsFlipped = RandomSource.nextDouble() < 0.5
        hairColor = ColorUtil.pickRandom(ColorPalettes.instance.darkColors)
        // For this one exact skin value the hair is forced to 0, replacing the palette pick above.
        if (weatherColor == 0x555555) {
            hairColor = 0
        }
        // Runs after the forced value, so it can override it too.
        if (girl.age > 7 && RandomSource.nextDouble() < 0.1) {
            hairColor = RandomUtils.randomElementOf(intArrayOf(0xffb3b3, 0x4fcafe)) // pink or blue
        }
        val feelsLikeC = girl.weather.feelsLikeTemperature.safeValue
        updateWeatherWeights()
        // Picks a style uniformly. For example, nextDouble 0.73 gives 5 × 0.73 = 3.65, which
        // truncates to 3, stylePigTails.
        hairStyle = (styleCount * RandomSource.nextDouble()).toInt()
        val jacketProbability = MathUtil.remap2(feelsLikeC, 0f, 15f, 15f, 30f, 0f, 0.1f)
        isColdDay = RandomSource.nextDouble() < jacketProbability

        pantsColor2 = ColorUtil.pickRandom(ColorPalettes.instance.accentColors)

        // Coat and shirt/pants are opposites: exactly one of hasCoat or hasShirt is true on every
        // roll.
        hasCoat = !isColdDay
        coatColor = ColorUtil.pickRandom(ColorPalettes.instance.lightColors)


        hasShirt = isColdDay
        // A jacket can only appear when there is no coat, that is, on an isColdDay roll, and then
        // half the time.
        hasJacket = RandomSource.nextDouble() < 0.5 && !hasCoat
        jacketColor2 = ColorUtil.pickRandom(ColorPalettes.instance.lightColors)
        hasZipper = false
        if (hasJacket) {
            hasZipper = RandomSource.nextDouble() < 0.5
        }
        hasPants = isColdDay

        hasBackpack = RandomSource.nextDouble() < 0.1
        backpackColor = ColorUtil.pickRandom(backpackColors)
        // The sleeve chance goes from 1 at 15 °C down to 0.2 at 25 °C. Collar and gloves are only
        // rolled when sleeves are present.
        val sleeveProbability = MathUtil.remap(feelsLikeC, 15f, 25f, 1f, 0.2f)
        hasSleeves = RandomSource.nextDouble() < sleeveProbability
        if (hasSleeves) {
            val collarProbability = MathUtil.remap(feelsLikeC, 0f, 10f, 1f, 0f)
            hasCollar = RandomSource.nextDouble() < collarProbability
        }
        hasGloves = false
        if (hasSleeves) {
            // The glove chance goes from 1 at −5 °C to 0 at 15 °C; 5 °C gives 0.5.
            val gloveProbability = MathUtil.remap(feelsLikeC, -5f, 15f, 1f, 0f)
            hasGloves = RandomSource.nextDouble() < gloveProbability
            if (hasGloves) {
                // One draw splits into bands: 20 % light grey, 30 % helmetColor, 20 % coatColor
                // and 30 % jacketColor2.
                val pick = RandomSource.nextDouble()
                gloveColor = if (pick < 0.2) {
                    0xeeeeee
                } else if (pick < 0.5) {
                    helmetColor
                } else if (pick < 0.7) {
                    coatColor
                } else {
                    jacketColor2
                }
            }
        }

        // The skin tone multiplied by the theme background. Bare legs and bare feet use this
        // value.
        legSkinColor = ColorUtil.multiplyColors(ThemeColors.instance.background, weatherColor)
        val hasLongTights: Boolean
        if (isColdDay) {
            pantsColor = pantsColor2
            hasLongTights = false
        } else {
            // The tights chance goes from 0.8 at 5 °C to 0.1 at 20 °C. Without tights, the legs
            // are drawn in the skin tone.
            val longTightsProbability = MathUtil.remap(feelsLikeC, 5f, 20f, 0.8f, 0.1f)
            hasLongTights = RandomSource.nextDouble() < longTightsProbability
            pantsColor = if (hasLongTights) ColorUtil.pickRandom(tightsColors) else ColorUtil.multiplyColors(ThemeColors.instance.background, weatherColor)
        }
        // Only these two weights change. At 10 °C the shoe weight is 0.505 and the boot weight is
        // 0.7, so weightedIndex favours boots.
        shoeWeights[shoeType] = MathUtil.remap(feelsLikeC, 5f, 15f, 0.01f, 1f)
        shoeWeights[bootType] = MathUtil.remap(feelsLikeC, 5f, 20f, 1f, 0.1f)
        shoeStyle = RandomUtils.weightedIndex(shoeWeights)
        shoeColor = ColorUtil.pickRandom(bootColors)
        useAltFootColor = false
        // A coloured foot is possible only with low shoes and bare legs, and then only 30 % of the
        // time.
        if (shoeStyle == shoeType && !isColdDay && !hasLongTights) {
            useAltFootColor = RandomSource.nextDouble() < 0.3
            footColor = ColorUtil.pickRandom(ColorPalettes.instance.highlightColors)
        }
        // Must follow the coat and jacket rolls, because the edge and pompom colour can copy
        // either of them.
        pickAccentColor()
        accentColor = ColorUtil.pickRandom(SurfaceColors.instance.outlineColors)
    }

    /**
     * Shows each optional garment on the Body bone only when its flag is set, tinted with the
     * rolled colour.
     */
    private fun applyClothes(ai: ArmatureInstance) {
        val body = ai.requireBone("Body")
        val bodyHelper = body.getDefaultParent() as DisplayObjectContainer
        if (hasCollar) body.setDisplayAt("collar", coatColor)
        if (hasJacket) body.setDisplayAt("jacket", jacketColor2)
        if (hasCoat) body.setDisplayAt("coat", coatColor)
        if (hasShirt) body.setDisplayAt("shirt", coatColor)
        if (hasShirt) body.getDisplayAt("pelvis", pantsColor)
        if (hasZipper) body.getDisplayAt("zipper", zipperColor)
        if (hasBackpack) body.setDisplayAt("backpack", backpackColor)

    }

    private fun applySkin(body: Bone2) {
        body.setDisplayAt("skin", weatherColor)
        body.setDisplayAt("face", weatherColor)
    }

    /**
     * Any non-zero pose means a beanie is worn, so the style-specific hair is skipped. Bangs are
     * handled separately and are not skipped.
     */
    private fun applyHair(ai: ArmatureInstance, skull: Bone2) {
        val underHelmet = pose != 0
        if (!underHelmet) {
            // Ponytail, pigtails and short styles all share the short hair piece as their base.
            if (hairStyle == stylePonytail || hairStyle == stylePigTails || hairStyle == styleShort) {
                skull.getDisplayAt("hairShort", hairColor)
            }
        }
        if (!underHelmet && hairStyle == styleHairThree) {
            skull.getDisplayAt("hair3", hairColor)
        }
        if (!underHelmet && hairStyle == styleHairFour) {
            skull.getDisplayAt("hair4", hairColor)
        }
        val ponyTail: DisplayObjectContainer?
        val ponyTailBone = ai.findBone("HeadPonytail")
        val ponyTailHost: Bone2
        // Without a dedicated HeadPonytail bone, the ponytail pieces are placed in the skull's
        // ponyTail container. With that bone, they are placed on the bone itself, and no container
        // is passed.
        if (ponyTailBone == null) {
            ponyTail = skull.getDisplayByPath("ponyTail") as DisplayObjectContainer?
            ponyTailHost = skull
        }
        else {
            ponyTail = null
            ponyTailHost = ponyTailBone
        }
        if (!underHelmet && hairStyle == stylePonytail) {
            ponyTailHost.createDisplayAt(ponyTail, "elastic", helmetColor)
            ponyTailHost.createDisplayAt(ponyTail, "hair", hairColor)
        }
        if (!underHelmet && hairStyle == stylePigTails) {
            // Pigtails recolour existing children of the pigTails display instead of creating new
            // ones.
            val pigTails = skull.requireDisplay("pigTails") as DisplayObjectContainer
            val elastic = pigTails.getChildByNameOrNull("elastic") as DisplayObject
            elastic.color = helmetColor
            val hair = pigTails.getChildByNameOrNull("hair") as DisplayObject
            hair.color = hairColor
        }
        // Bangs are drawn for every style except pigtails. A scaleX of −1 mirrors them
        // horizontally.
        if (hasBangs && (hairStyle == stylePonytail || hairStyle == styleShort || hairStyle == styleHairFour || hairStyle == styleHairThree)) {
            val bangs = skull.getDisplayAt("hairBangs", hairColor)
            bangs?.scaleX = if (bangsFlipped) -1f else 1f
        }
    }

    /**
     * hasGloves is only ever set when hasSleeves is true, so bare skin shows exactly when there
     * are no gloves.
     */
    private fun applyHand(ai: ArmatureInstance, side: String) {
        val hand = ai.requireBone("Hand$side")
        if (hasSleeves) hand.setDisplayAt("sleeve", coatColor)
        if (!hasGloves || !hasSleeves) hand.setDisplayAt("skin", weatherColor)
        if (hasGloves) hand.setDisplayAt("glove", gloveColor)
    }

    private fun applyHands(ai: ArmatureInstance) {
        applyHand(ai, "Left")
        applyHand(ai, "Right")
        // The hand that holds the umbrella is dressed the same way as the other two hands.
        applyHand(ai, "Umbrella")
    }

    private fun applyBeanie(skull: Bone2) {
        // Beanie pieces are only added for poses 1–4. The cup always uses helmetColor, and each
        // kind adds at most one extra piece.
        if (pose == beaniePompom || pose == beaniePlain || pose == beanieEdge || pose == beanieCollar) {
            val beanie = skull.getDisplayByPath("beanie") as DisplayObjectContainer
            skull.createDisplayAt(beanie, "cup", helmetColor)
            if (pose == beaniePompom) {
                skull.createDisplayAt(beanie, "pompom", pompomColor)
            }
            if (pose == beanieEdge) {
                skull.createDisplayAt(beanie, "edge", edgeColor)
            }
            if (pose == beanieCollar) {
                skull.createDisplayAt(beanie, "collar", 0xffffff)
            }
        }
    }

    private fun applyHead(ai: ArmatureInstance) {
        val head = ai.requireBone("Head")
        // The head is shrunk by the ratio of the small curve to the large curve at the girl's age,
        // on both axes.
        val headT = checkNotNull(head.getTransform())
        val smallHead = TextScaleCurves.instance.scaleSmall(girl.age)
        val largeHead = TextScaleCurves.instance.scaleLarge(girl.age)
        headT.scaleX = smallHead / largeHead
        headT.scaleY = smallHead / largeHead

        applySkin(head)
        applyHair(ai, head)
        applyBeanie(head)
    }

    private fun applyLeg(ai: ArmatureInstance, side: String) {
        val leg = ai.requireBone("Leg$side")
        val thigh = ai.findBone("Thigh$side")
        // Uses the separate Thigh bone when the armature has one, otherwise the thigh piece on the
        // Leg bone.
        if (thigh != null) {
            thigh.setDisplayAt("thigh", pantsColor)
        }
        else {
            leg.setDisplayAt("thigh", pantsColor)
        }
        leg.setDisplayAt("leg", pantsColor)
        // Boots use a single piece. Low shoes use a foot piece plus a shoe piece.
        if (shoeStyle == bootType) leg.getDisplayAt("boot", shoeColor)
        if (shoeStyle == shoeType) leg.getDisplayAt("foot", if (useAltFootColor) footColor else legSkinColor)
        if (shoeStyle == shoeType) leg.getDisplayAt("shoe", shoeColor)
    }

    private fun applyLegs(ai: ArmatureInstance) {
        applyLeg(ai, "Left")
        applyLeg(ai, "Right")
    }

    /**
     * Rebuilds the beanie weights from the temperature and stores the weighted choice in pose. At
     * 10 °C: none 0.625, each of pompom/plain/edge about 0.545, and the collar weight reaches 0 at
     * 5 °C.
     */
    private fun updateWeatherWeights() {
        val tempC = girl.weather.feelsLikeTemperature.safeValue
        // index 0 is the weight of wearing no beanie
        weatherWeights[0] = MathUtil.remap(tempC, 0f, 16f, 0f, 1f)
        weatherWeights[beaniePompom] = MathUtil.remap(tempC, 5f, 16f, 1f, 0f)
        weatherWeights[beaniePlain] = weatherWeights[beaniePompom]
        weatherWeights[beanieEdge] = weatherWeights[beaniePompom]
        weatherWeights[beanieCollar] = MathUtil.remap(tempC, -5f, 5f, 1f, 0f)
        pose = RandomUtils.weightedIndex(weatherWeights)
    }

    /**
     * Picks helmetColor, then an edge colour that the pompom copies: 20 % white, 40 % a lightness
     * variant of helmetColor, 20 % jacketColor2 and 20 % coatColor.
     */
    private fun pickAccentColor() {
        helmetColor = ColorUtil.pickRandom(ColorPalettes.instance.lightColors)
        val pick = RandomSource.nextDouble()
        edgeColor = if (pick < 0.2) {
            0xffffff
        } else if (pick < 0.6) {
            val variantHsl = HslConverter.toHsl(helmetColor, _currentColorTintValue)
            // Moves the lightness toward the middle by 0.1, so 0.7 becomes 0.6 and 0.3 becomes
            // 0.4.
            variantHsl.lightness = if (variantHsl.lightness > 0.5f) variantHsl.lightness - 0.1f else variantHsl.lightness + 0.1f
            HslConverter.toRgb(variantHsl)
        } else if (pick < 0.8) {
            jacketColor2
        }
        else {
            coatColor
        }
        pompomColor = edgeColor
    }

    override fun createArmature(name: String): ArmatureInstance {
        // The base class builds the armature first. The steps below only recolour and add displays
        // on its bones.
        val ai = super.createArmature(name)
        applyHead(ai)
        applyClothes(ai)
        applyHands(ai)
        applyLegs(ai)
        return ai
    }

    companion object {
        private val tightsColors = intArrayOf(0x525252, 0xb0b0b0, 0xeedecb)
        private val bootColors = intArrayOf(0x19788e, 0x0a4185, 0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x57390e)
        private val backpackColors = intArrayOf(0x964b8d, 0x4f7c4c, 0x9a2423, 0xd5bc91, 0x7aa4be, 0x2c5e7c, 0xffeb67, 0x601520, 0xd38a56)


        /**
         * Each constant takes the counter's value before the increment. The shared counter must be
         * declared first: it ends at 5, and rollRareEvent scales by it.
         */
        private var styleCount = 0
        private val styleShort = styleCount++
        private val styleHairFour = styleCount++
        private val styleHairThree = styleCount++
        private val stylePigTails = styleCount++
        private val stylePonytail = styleCount++

        private var floatCount = 1
        /**
         * Starts at 1, so the beanies get 1–4 and index 0 stays free for no beanie.
         */
        private val beaniePompom = floatCount++
        private val beaniePlain = floatCount++
        private val beanieEdge = floatCount++
        private val beanieCollar = floatCount++

        private var shoeCount = 0
        /**
         * bootType is 0 and shoeType is 1. shoeCount ends at 2.
         */
        private val bootType = shoeCount++
        private val shoeType = shoeCount++
    }

}
