/*
 * Picks a boy's clothing, hair, hat and colors at random from the felt temperature, then dresses
 * an armature bone by bone with those picks. rollRareEvent runs updateAppearance, which first
 * calls updateHatWeights (pose, hood flags, hat tint) and chooseHat (hat colors), then rolls hair,
 * scarf, outfit, pants, sleeves, footwear and the remaining colors into private fields.
 * createArmature reads those fields: the head, body, hand and leg helpers add named display layers
 * to each bone, tinted with the chosen colors. The companion's type constants are sequential
 * indices that also size the weight arrays and select layers.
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

/**
 * Before the first rollRareEvent, an armature is built from the field defaults: white tints, short
 * hair, no hat, no sleeves and short pants.
 */
open class BoyAppearance(boy: Boy, armatureFactory: ArmatureFactory): ManAppearanceBase(boy, armatureFactory) {

    /**
     * Used only for the backpack layer, which addBodyLayers adds only when hasHelmet is true.
     */
    private var backpackColor = 0
    private var hasHelmet = false
    private var hasLongPants = false
    private val baseStyle = 1
    private var hasCollar = false
    private var hasScarf = false
    private var outfitType = 0
    private var scarfColor = 0xFFFFFF
    /**
     * Sized by outfitCount, which is 4 (shirt 0, shirtLong 1, jacketShort 2, jacketLong 3);
     * updateAppearance writes all four slots before each weightedIndex call.
     */
    private val outfitWeights = FloatArray(outfitCount)
    private var hasSleeves = false
    private var hasShortSleeves = false
    private var handSkinTinted = false
    private var handColor = 0xFFFFFF
    private var pantsColor2 = 0xFFFFFF
    /**
     * Two slots: bootType is 0 and shoeType is 1.
     */
    private val footwearWeights = FloatArray(footwearCount)
    private var footwearType: Int = 0
    private var hairStyle = hairShortType
    private var hoodOn = false
    private var hoodOff = false
    private var hatTinted = false
    private var hatColor = 0xFFFFFF
    /**
     * hatCount is 8 once summerHatType has taken index 7; updateHatWeights writes indices 0 to 5,
     * so slots 6 and 7 stay at 0.
     */
    private val hatWeights = FloatArray(hatCount)
    private val baseIndex = 1
    private var ushankaColor = 0xFFFFFF

    private fun addBodyLayers(armature: ArmatureInstance) {
        val body = armature.requireBone("Body")
        if (hasCollar) body.setDisplayAt("collar", coatColor)
        addScarfLayers(armature)
        if (outfitType == jacketLongType) body.setDisplayAt("jacketLong", coatColor)
        if (outfitType == jacketShortType) body.setDisplayAt("jacketShort", coatColor)
        if (outfitType == shirtType) body.setDisplayAt("shirt", coatColor)
        if (outfitType == shirtLongType) body.setDisplayAt("shirtLong", coatColor)
        // The pelvis layer goes on for every outfit except jacketLong and takes the pants color,
        // not the coat color.
        if (outfitType == shirtType || outfitType == shirtLongType || outfitType == jacketShortType) {
            body.setDisplayAt("pelvis", pantsColor2)
        }
        // The backpack is gated by hasHelmet, which updateAppearance sets on a draw below 0.1.
        if (hasHelmet) body.setDisplayAt("backpack", backpackColor)
    }

    private fun addSkinLayers(bone: Bone2) {
        bone.setDisplayAt("skin", weatherColor)
        bone.setDisplayAt("face", weatherColor)
    }

    private fun addHairLayers(bone: Bone2) {
        // hairStyle is 0, 1 or 2, so at most one branch adds a hair layer; the tint is
        // jacketColor, drawn from the dark palette.
        if (hairStyle == hairShortType) {
            bone.getDisplayAt("hairShort", jacketColor)
        }
        if (hairStyle == hair2Type) {
            bone.getDisplayAt("hair2", jacketColor)
        }
        if (hairStyle == hair3Type) {
            bone.getDisplayAt("hair3", jacketColor)
        }
    }

    private fun addHandLayers(armature: ArmatureInstance, side: String) {
        val hand = armature.requireBone("Hand$side")
        if (hasSleeves) hand.setDisplayAt("sleeve", coatColor)
        if (hasShortSleeves) hand.setDisplayAt("shortSleeve", coatColor)
        // handColor is used only when handSkinTinted, which updateAppearance can set only for
        // sleeved outfits.
        hand.getDisplayAt("skin", if (handSkinTinted) handColor else weatherColor)
    }

    private fun addHands(armature: ArmatureInstance) {
        addHandLayers(armature, "Left")
        addHandLayers(armature, "Right")
        // The Umbrella bone gets the same sleeve and skin layers as both real hands.
        addHandLayers(armature, "Umbrella")
    }

    private fun addHatLayers(bone: Bone2) {
        // hatTypes and hatLayerNames are parallel arrays, so index i pairs a type with its layer
        // name; e.g. pose 4 (ushanka) matches index 4 and adds "ushanka". Pose 0 (no hat) matches
        // no entry, and no layer is added.
        for (i in hatTypes.indices) {
            val hatType = hatTypes[i]
            val hatLayerName = hatLayerNames[i]
            if (pose == hatType) {
                if (hatType == summerHatType) {
                    bone.findDisplay(hatLayerName)
                }
                var color = helmetColor
                if (pose == ushankaType && hatType == cupType) {
                    color = ushankaColor
                }
                // Only the edge layer takes hatColor, and only while hatTinted is set.
                if (hatType == edgeType) {
                    if (hatTinted) {
                        color = hatColor
                    }
                }
                bone.getDisplayAt(hatLayerName, color)
            }
        }
        // updateHatWeights resets pose to 0 when hoodOn, so a raised hood never shares the head
        // with a hat layer, and hoodOff is false whenever hoodOn is true.
        if (hoodOn) {
            bone.getDisplayAt("hoodOn", coatColor)
        }
        if (hoodOff) {
            bone.getDisplayAt("hoodOff", coatColor)
        }
    }

    private fun addHeadLayers(armature: ArmatureInstance) {
        val bone = armature.requireBone("Head")
        val transform = checkNotNull(bone.getTransform())
        val curves = TextScaleCurves.instance
        // The ratio scaleSmall / scaleLarge undoes the scaleLarge factor in the body scale that
        // Boy.resetMovement sets, leaving the head sized by scaleSmall.
        val scale = curves.scaleSmall(man.scaleOffset) / curves.scaleLarge(man.scaleOffset)
        transform.scaleX = scale
        transform.scaleY = scale
        addSkinLayers(bone)
        addHairLayers(bone)
        addHatLayers(bone)
    }

    private fun addLegLayers(armature: ArmatureInstance, side: String) {
        val leg = armature.requireBone("Leg$side")
        // Rigs either have a separate Thigh bone that takes the pants, or tint the Leg bone's own
        // "thigh" display; in that case the leg's "leg" child becomes the anchor for the later
        // inserts.
        val thigh = armature.findBone("Thigh$side")
        var after: DisplayObjectContainer? = null
        if (thigh != null) {
            thigh.insertDisplay(null, "pants", pantsColor2)
        }
        else {
            val pants = leg.requireDisplay("thigh")
            pants.setColorLight(pantsColor2)
            // The as-cast throws if the "leg" display is not a DisplayObjectContainer.
            after = leg.getDisplayByPath("leg") as DisplayObjectContainer
        }
        // Short pants show bare skin in the weather color instead of a pants layer.
        if (hasLongPants) {
            leg.insertDisplay(after, "pants", pantsColor2)
        }
        else {
            leg.insertDisplay(after, "skin", weatherColor)
        }
        // footwearType is 0 (boot) or 1 (shoe), so one of these matches; both take shirtColor.
        if (footwearType == bootType) leg.createDisplayAt(after, "boot", shirtColor)
        if (footwearType == shoeType) leg.createDisplayAt(after, "shoe", shirtColor)
    }

    private fun addLegsLayers(armature: ArmatureInstance) {
        addLegLayers(armature, "Left")
        addLegLayers(armature, "Right")
    }

    private fun addScarfLayers(armature: ArmatureInstance) {
        val body = armature.findBone("Body")
        // Two rig layouts: a "scarf" display on the Body bone, or a separate Scarf bone whose
        // visibility follows hasScarf. If the rig has neither, no scarf is drawn.
        val scarfData = body?.getDisplayData("scarf")
        if (scarfData != null) {
            if (hasScarf) {
                body.setDisplayAt("scarf", scarfColor)
            }
        } else {
            val scarf = armature.findBone("Scarf")
            if (scarf != null) {
                scarf.isVisible = hasScarf
                if (hasScarf) {
                    // The Scarf bone's default parent must be a DisplayObject, or the cast throws.
                    val scarfDisplay: DisplayObject = scarf.getDefaultParent() as DisplayObject
                    scarfDisplay.setColorLight(scarfColor)
                }
            }
        }
    }

    private fun updateAppearance() {
        initSkyColor()

        jacketColor = ColorUtil.pickRandom(ColorPalettes.instance.getDarkColors())
        // jacketColor only tints hair, and it is forced to 0 when weatherColor is exactly this
        // value.
        if (weatherColor == 0x555555) {
            jacketColor = 0
        }

        val temperature = man.weather.feelsLikeTemperature.safeValue

        // Must run before the hair roll, because hairStyle reads the pose and hoodOn that this
        // call sets.
        updateHatWeights()

        // hairStyleCounter is 3, so the product truncates to style 0, 1 or 2; any hat or a raised
        // hood then forces short hair.
        hairStyle = (hairStyleCounter * RandomSource.instance.nextFloat()).toInt()
        if (pose != 0 || hoodOn) {
            hairStyle = hairShortType
        }

        // Maps the temperature range 0..8 onto 0.9..0, so colder weather gives a higher scarf
        // chance.
        val scarfProbability = MathUtil.mapRange(temperature, 0f, 8f, 0.9f, 0f)
        hasScarf = RandomSource.instance.nextFloat() < scarfProbability

        outfitWeights[jacketShortType] = MathUtil.mapPiecewise(temperature, -10f, 0f, 15f, 20f, 0f, 1f)
        outfitWeights[jacketLongType] = MathUtil.mapRange(temperature, 5f, 16f, 1f, 0f)
        val shirtWeight = MathUtil.mapRange(temperature, 5f, 16f, 0f, 1f)
        // Shirts get a fifth of shirtLong's weight; e.g. a shirtWeight of 0.5 gives 0.1 against
        // 0.5.
        outfitWeights[shirtType] = shirtWeight * 0.2f
        outfitWeights[shirtLongType] = shirtWeight
        outfitType = RandomUtils.weightedIndex(outfitWeights)
        val allColors = ColorPalettes.instance.getLightColors()
        // Only long jackets use the muted longCoatColors; allColors is reused below for short
        // pants.
        coatColor = ColorUtil.pickRandom(if (outfitType == jacketLongType) longCoatColors else allColors)

        val longPantsProbability = MathUtil.mapRange(temperature, 10f, 30f, 0f, 1f)
        // The result is negated, so the 0..1 value over 10..30 is the chance of short pants and
        // rises with temperature.
        hasLongPants = !(RandomSource.instance.nextFloat() < longPantsProbability)

        hasHelmet = RandomSource.instance.nextFloat() < 0.1
        backpackColor = ColorUtil.pickRandom(backpackColors)

        val sleevesProbability = MathUtil.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        // Jackets always have sleeves. Other outfits roll for sleeves, and only a sleeveless roll
        // then tries short sleeves at 0.7.
        hasSleeves = outfitType == jacketLongType || outfitType == jacketShortType || RandomSource.instance.nextFloat() < sleevesProbability
        if (!hasSleeves) {
            hasShortSleeves = RandomSource.instance.nextFloat() < 0.7
        }

        if (hasSleeves) {
            val collarProbability = MathUtil.mapRange(temperature, 0f, 10f, 1f, 0f)
            hasCollar = RandomSource.instance.nextFloat() < collarProbability
        }

        // Cleared first so a sleeveless roll drops the tint left by an earlier roll.
        handSkinTinted = false
        if (hasSleeves) {
            val handTintProbability = MathUtil.mapRange(temperature, -5f, 15f, 1f, 0f)
            handSkinTinted = RandomSource.instance.nextFloat() < handTintProbability
        }

        val colors = ColorPalettes.instance.getAccentColors()
        // Long pants come from the accent colors; short pants (pelvis and thigh only) come from
        // the light palette.
        pantsColor2 = ColorUtil.pickRandom(if (hasLongPants) colors else allColors)
        // The boot weight stays 1 while the shoe weight moves from 0.01 to 1 over 5..15, so boots
        // dominate in the cold.
        footwearWeights[shoeType] = MathUtil.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        footwearWeights[bootType] = 1f
        footwearType = RandomUtils.weightedIndex(footwearWeights)

        val icons = ThemeColors.instance.getHeaderColors()
        // shirtColor tints boots and shoes: header colors above 10, cold shirt colors otherwise.
        shirtColor = ColorUtil.pickRandom(if (temperature > 10f) icons else coldShirtColors)

        val headerColors = ThemeColors.instance.getHeaderColors()
        scarfColor = if (RandomSource.instance.nextFloat() < 0.5) {
            // Scales the draw by the list size and truncates it to pick an index into
            // headerColors.
            headerColors[(RandomSource.instance.nextFloat() * headerColors.size).toInt()]
        } else helmetColor

        // Moves the hat's lightness 0.1 toward the middle; e.g. 0.7 becomes 0.6 and 0.3 becomes
        // 0.4.
        hatColor = if (RandomSource.instance.nextFloat() < 0.6) {
            val hsl = HslConverter.toHsl(helmetColor, _currentColorTintValue)
            hsl.lightness = if (hsl.lightness > 0.5f) hsl.lightness - 0.1f else hsl.lightness + 0.1f
            HslConverter.toRgb(hsl)
        } else coatColor

        if (handSkinTinted) {
            handColor = if (RandomSource.instance.nextFloat() < 0.5) helmetColor else coatColor
        }

        accentColor = ColorUtil.pickRandom(SurfaceColors.instance.getOutlineColors())
    }

    private fun updateHatWeights() {
        val temperature = man.weather.feelsLikeTemperature.safeValue
        // Index 0 is the weight of going bareheaded.
        hatWeights[0] = MathUtil.mapRange(temperature, 0.01f, 10f, 0f, 2f)
        hatWeights[peakedCapType] = MathUtil.mapRange(temperature, 0f, 10f, 0f, 1f)
        hatWeights[baseballCapType] = MathUtil.mapRange(temperature, 0f, 10f, 0f, 1f)
        hatWeights[cupType] = MathUtil.mapRange(temperature, 5f, 16f, 1f, 0f)
        hatWeights[beanieType] = MathUtil.mapRange(temperature, 5f, 16f, 1f, 0f)
        hatWeights[ushankaType] = MathUtil.mapRange(temperature, -5f, 0f, 1f, 0f)
        val hatIndex = RandomUtils.weightedIndex(hatWeights)
        // pose holds the chosen hat type; a raised hood below resets it to 0.
        pose = hatIndex
        val probability = MathUtil.mapRange(temperature, 20f, 30f, 1f, 0f)
        // A hood is possible only above -10, with a chance of at most 0.2 times the 20..30 value.
        hoodOn = temperature > -10 && probability * 0.2 > RandomSource.instance.nextFloat()
        if (hoodOn) {
            pose = 0
        }
        hoodOff = !hoodOn && pose != ushankaType && RandomSource.instance.nextFloat() < 0.2
        hatTinted = false
        // This reads hatIndex, not pose, so a hat cleared by the hood still gets a tint roll.
        if (hatIndex == cupType || hatIndex == beanieType) {
            hatTinted = RandomSource.instance.nextFloat() < 0.5
        }
        // Called last because it branches on the final pose.
        chooseHat()
    }

    private fun chooseHat() {
        // An ushanka draws its base from the icon colors and gets ushankaColor 0.1 darker; e.g.
        // lightness 0.45 becomes 0.35.
        if (pose == ushankaType) {
            helmetColor = ColorUtil.pickRandom(ThemeColors.instance.getIconColors())
            val hsl = HslConverter.toHsl(helmetColor, _currentColorTintValue)
            hsl.lightness = hsl.lightness - 0.1f
            ushankaColor = HslConverter.toRgb(hsl)
        } else helmetColor = ColorUtil.pickRandom(hatColors)
    }

    override fun rollRareEvent() {
        // Rerolls every appearance field; an armature built later shows the new values.
        updateAppearance()
    }

    override fun createArmature(name: String): ArmatureInstance {
        val armatureInstance = super.createArmature(name)
        // All four passes run after the base armature is built, so the bones they require already
        // exist.
        addHeadLayers(armatureInstance)
        addBodyLayers(armatureInstance)
        addHands(armatureInstance)
        addLegsLayers(armatureInstance)
        return armatureInstance
    }

    companion object {

        private val longCoatColors = intArrayOf(
            0xD0D0D0,
            0x505050,
            0x505050,
            0x818080,
            0x705943,
            0x725232,
            0x364935,
            0x363D70,
            0x283459,
            0x8E7A57,
            0x83461B
        )

        private val hatColors = intArrayOf(
            0xEEEEEE,
            0x505050,
            0x818080,
            0x705943,
            0x4F874C,
            0x6B8E47,
            0x2F3E70,
            0x4369A2,
            0x920A10,
            0xC4A56F,
            0xE4D361,
            0xD38A56
        )

        private val coldShirtColors = intArrayOf(0x505050, 0x7B6E56, 0x57390E, 0x3B5188, 0x4F6C4E)
        private val backpackColors = intArrayOf(0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x3B5188, 0x3B5188, 0x4F6C4E, 0x4F6C4E, 0xD5BC91, 0x7AA4BE, 0x601520, 0xD38A56)
        private val hairShortType: Int
        private val hair2Type: Int
        private val hair3Type: Int
        private var hairStyleCounter = 0
        // Hat type 0 stands for no hat
        private val beanieType: Int = 1

        /**
         * Initializers and init blocks run in text order, so this gives hairShortType 0, hair2Type
         * 1, hair3Type 2 and leaves the counter at 3 before the hat constants are set.
         */
        init {
            hairStyleCounter = 0
            hairShortType = hairStyleCounter++
            hair2Type = hairStyleCounter++
            hair3Type = hairStyleCounter++
        }

        /**
         * The chain gives cup 2, peakedCap 3, ushanka 4, baseballCap 5, edge 6 and hatCount 7.
         */
        private val cupType: Int = beanieType + 1
        private val peakedCapType: Int = cupType + 1
        private val ushankaType: Int = peakedCapType + 1
        private val baseballCapType: Int = ushankaType + 1
        private val edgeType: Int = baseballCapType + 1
        private var hatCount: Int = edgeType + 1

        /**
         * summerHatType takes 7 and hatCount becomes 8, which sizes hatWeights.
         */
        private val summerHatType: Int = hatCount++
        private val hatTypes = intArrayOf(cupType, beanieType, peakedCapType, baseballCapType, ushankaType, edgeType, summerHatType)
        private val hatLayerNames = arrayOf("cup", "beanie", "peakedCap", "baseballCap", "ushanka", "edge", "summerHat")

        private val shirtType: Int
        private val shirtLongType : Int
        private val jacketShortType: Int
        private val jacketLongType: Int
        private var outfitCount = 0

        /**
         * Yields shirt 0, shirtLong 1, jacketShort 2 and jacketLong 3, leaving outfitCount at 4.
         */
        init {
            shirtType = outfitCount++
            shirtLongType = outfitCount++
            jacketShortType = outfitCount++
            jacketLongType = outfitCount++
        }

        private var footwearCount = 0
        private val bootType: Int
        private val shoeType: Int

        /**
         * Yields bootType 0 and shoeType 1, leaving footwearCount at 2.
         */
        init {
            bootType = footwearCount++
            shoeType = footwearCount++
        }

    }

}
