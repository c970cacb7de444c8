package app.man.script

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.anim.Bone2
import app.random.WeightedSelector
import app.random.RandomUtils.randomElementOf
import app.random.RandomUtils.weightedIndex
import math.MathUtil
import math.MathUtils
import color.HslColor
import color.HslConverter
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Picks a woman's outfit from the felt temperature in rollRareEvent and stores it in the fields
 * below. createArmature and its helpers then only read those fields to choose and colour the
 * displays on each bone, so an armature built before any roll shows the field defaults.
 */
open class WomanAvatarPart(
    private val woman: WomanCreature,
    armatureFactory: ArmatureFactory,
) : ManAppearanceBase(woman, armatureFactory) {
    private var hairStyle = hairShortId
    /**
     * Sized from the companion counter, which has reached 5 once the five hair ids are assigned.
     */
    private val hairWeights = FloatArray(
        hairStyleCount
    )
    /**
     * Weights 0.8, 0.1 and 0.1 over bag type 0 (no bag), handBagType and bigBagType. The field is
     * public and can be replaced before a roll.
     */
    var bagDistribution: WeightedSelector<Int> = WeightedSelector(arrayOf(
        Pair(0.8f, 0),
        Pair(0.1f, handBagType),
        Pair(0.1f, bigBagType)
    ))
    private var footwearType = shoeType
    private val footwearWeights = FloatArray(
        footwearCount
    )
    /**
     * Index 0 means no neck wear, windLeftIndex means a collar and windRightIndex means a scarf,
     * so the array has three slots.
     */
    private val windWeights = FloatArray(
        windCounter
    )
    /**
     * 0 means no skirt; otherwise this holds skirtType or miniSkirtType.
     */
    private var skirtType_current = 0
    private val skirtWeights = FloatArray(
        skirtCounter
    )
    private var hasSleeves = false
    private var wearsJacket = false
    private var wearsBlouse = false
    private var hasStrap = false
    private var hasScarf = false
    private var hasCollar = false
    private var wearsCoat = false
    private var hasGloves = false
    /**
     * Only re-rolled when no coat is worn. With a coat, skirtType_current is 0 and this colour is
     * not drawn.
     */
    private var skirtColor = 0x303030
    /** The coat colour, shared by the collar, the scarf and, darkened, the strap. */
    private var baseColor = 0xffffff
    /** Scratch HSL colour for the darker and lighter shades. */
    private val hslColor = HslColor()
    private var bagType = 0
    /**
     * Jacket colour. It is also the sleeve colour when a jacket is worn, and one of the glove
     * colour choices.
     */
    private var jacketColor3 = 0xffffff
    private var blouseColor = 0xffffff
    /**
     * Recomputed only on rolls that give a strap; otherwise it keeps its previous value.
     */
    private var strapColor = 0xffffff
    private var gloveColor = 0xffffff
    /**
     * Re-rolled only when a bag is carried.
     */
    private var bagColor = 0xffffff

    companion object {
        /**
         * Each id takes the counter's current value and then advances it. After initialisation
         * every counter is one past its last id and serves as an array size. Hair ids run from 0
         * to 4.
         */
        private var hairStyleCount = 0
        private val hairShortId = hairStyleCount++
        private val hairLongId = hairStyleCount++
        private val hair1Id = hairStyleCount++
        private val hair2Id = hairStyleCount++
        private val hair3Id = hairStyleCount++
        private val hairNames = mapOf(
            hairShortId to "hairShort",
            hairLongId to "hairLong",
            hair1Id to "hair1",
            hair2Id to "hair2",
            hair3Id to "hair3",
        )
        /**
         * Starts at 1 so that pose 0 means no headwear. Hat, cap and beret get 1, 2 and 3, and the
         * counter ends at 4.
         */
        private var hatStyleCount = 1
        private val hatType = hatStyleCount++
        private val capType = hatStyleCount++
        private val beretType = hatStyleCount++

        private var footwearCount = 0
        /**
         * Boots are 0 and shoes are 1, so footwearWeights has two slots.
         */
        private val bootType = footwearCount++
        private val shoeType = footwearCount++

        private var windCounter = 1
        private val windLeftIndex = windCounter++
        private val windRightIndex = windCounter++

        private var skirtCounter = 1
        /**
         * Slot 0 stands for no skirt.
         */
        private val skirtType = skirtCounter++
        private val miniSkirtType = skirtCounter++

        private var bagCounter = 1
        /**
         * Bag type 0 is no bag; the hand bag is 1 and the big bag is 2, matching bagDistribution.
         */
        val handBagType = bagCounter++
        val bigBagType = bagCounter++
    }

    init {
        choiceCount = 9
    }

    override fun rollRareEvent() {
        super.rollRareEvent()
        // Read once here; updateHeadwear reads the same value again.
        val temperature = woman.weather.feelsLikeTemperature.safeValue

        // Runs before the glove, shoe and bag colours are chosen, because those may copy
        // helmetColor, which updateHeadwear sets while it is still -1.
        updateHeadwear()

        // jacketColor colours the hair and the brows (applyHair, addFaceParts).
        jacketColor = randomElementOf(Road.instance.colors())
        if (weatherColor == 0x555555) {
            jacketColor = 0
        }
        // After these writes all five styles weigh 0.5, so weightedIndex sees them as equally
        // weighted.
        hairWeights[0] = 0f
        hairWeights[hairLongId] = 0.5f
        hairWeights[hairShortId] = 0.5f
        hairWeights[hair1Id] = 0.5f
        hairWeights[hair2Id] = 0.5f
        hairWeights[hair3Id] = 0.5f
        hairStyle = weightedIndex(hairWeights)

        chooseSky()

        rollUmbrella()

        // Example: at 10 degrees the mapping gives 0.5, so a coat is about a coin flip. From 20
        // degrees on, 0.3 is added to the mapped value.
        val coatChance = MathUtil.mapRange(temperature, 0f, 20f, 1f, 0f) + if (temperature < 20) 0f else 0.3f
        wearsCoat = Random.nextDouble() < coatChance
        baseColor = randomElementOf(ClipRect.instance.colors())
        // Below 20 degrees, anyone without a coat is given a jacket, so nobody there wears
        // neither.
        wearsJacket = Random.nextDouble() < 0.5 || (!wearsCoat && temperature < 20)
        jacketColor3 = randomElementOf(ClipRect.instance.colors())
        // A strap needs a coat without a jacket and appears half of the time. Its colour is the
        // coat colour with lightness cut to 85 percent.
        hasStrap = wearsCoat && !wearsJacket && Random.nextDouble() < 0.5f
        if (hasStrap) {
            HslConverter.toHsl(baseColor, hslColor)
            hslColor.lightness = hslColor.lightness * 0.85f
            strapColor = HslConverter.toRgb(hslColor)
        }

        wearsBlouse = false
        // This follows from the jacket rule: a blouse only appears at 20 degrees or more.
        if (!wearsCoat && !wearsJacket) {
            wearsBlouse = true
            blouseColor = randomElementOf(ClipRect.instance.colors())
        }

        skirtType_current = 0
        // Slot 0 weighs 0, so without a coat a skirt is always chosen: 80 percent normal and 20
        // percent mini. With a coat, no skirt is drawn.
        if (!wearsCoat) {
            skirtWeights[0] = 0f
            skirtWeights[skirtType] = 0.8f
            skirtWeights[miniSkirtType] = 0.2f
            skirtType_current = weightedIndex(skirtWeights)
            skirtColor = randomElementOf(ClipRect.instance.skirtColors())
        }

        // Example: at 20 degrees the probability is 0.6. Sleeves also need a coat or a jacket.
        val sleevesProbability = MathUtil.mapRange(temperature, 15f, 25f, 1f, 0.2f)
        hasSleeves = (wearsCoat || wearsJacket) && Random.nextDouble() < sleevesProbability
        // The collar weight falls from 1 at 0 degrees to 0 at 10 and is zeroed without sleeves.
        // The scarf weight falls from 1 at -10 to 0 at 10, while the no-neck-wear weight rises
        // from 0 to 1. Example at 0 degrees with sleeves: collar 1, scarf 0.5, none 0.5.
        windWeights[windLeftIndex] = MathUtil.mapRange(temperature, 0f, 10f, 1f, 0f)
        if (!hasSleeves) {
            windWeights[windLeftIndex] = 0f
        }
        windWeights[windRightIndex] = MathUtil.mapRange(temperature, -10f, 10f, 1f, 0f)
        windWeights[0] = MathUtil.mapRange(temperature, -10f, 10f, 0f, 1f)

        // A single draw makes the collar and the scarf mutually exclusive.
        val windIndex = weightedIndex(windWeights)
        hasCollar = windIndex == windLeftIndex
        hasScarf = windIndex == windRightIndex

        // Example: at 5 degrees gloves appear with probability 0.6.
        val gloveProb = MathUtil.mapRange(temperature, -5f, 15f, 1f, 0.2f)
        hasGloves = Random.nextDouble() < gloveProb
        if (hasGloves) {
            val colorIndex = Random.nextDouble()
            // The split is 20 percent 0x222222, 30 percent hat colour, 20 percent coat colour and
            // 30 percent jacket colour.
            gloveColor = when {
                colorIndex < 0.2 -> 0x222222
                colorIndex < 0.5 -> helmetColor
                colorIndex < 0.7 -> baseColor
                else -> jacketColor3
            }
        }

        val bagTypeIndex = bagDistribution.pick()
        bagType = bagTypeIndex
        // itemId is assigned only while it is still -1, so an item set elsewhere is kept. A big
        // bag always takes secondFreeId, and a hand bag does so 20 percent of the time.
        // secondFreeId makes getHandName and applyHands use the HandDown bone.
        if (itemId == -1) {
            itemId = firstFreeId
            if (bagTypeIndex == bigBagType || bagTypeIndex != 0 && Random.nextDouble() < 0.2) {
                itemId = secondFreeId
            }
        }

        // Example at 10 degrees: the shoe weight is 0.505 and the boot weight is 0.7.
        footwearWeights[shoeType] = MathUtil.mapRange(temperature, 5f, 15f, 0.01f, 1f)
        footwearWeights[bootType] = MathUtil.mapRange(temperature, 5f, 20f, 1f, 0.1f)
        footwearType = weightedIndex(footwearWeights)
        // shirtColor is the footwear colour that applyLeg reads.
        if (footwearType == bootType) {
            shirtColor = randomElementOf(ClipRect.instance.bootColors())
        } else {
            // Shoe colour is 10 percent colour 0, 30 percent hat, 30 percent glove and 30 percent
            // coat colour. It is then darkened and desaturated by scaling lightness with 0.4 and
            // saturation with 0.5.
            val colorRoll = Random.nextDouble()
            shirtColor = when {
                colorRoll < 0.1 -> 0
                colorRoll < 0.4 -> helmetColor
                colorRoll < 0.7 -> gloveColor
                else -> baseColor
            }
            val hsl = HslConverter.toHsl(shirtColor, hslColor)
            hsl.lightness = MathUtils.scale(hsl.lightness, 0.4f)
            hsl.saturation = MathUtils.scale(hsl.saturation, 0.5f)
            shirtColor = HslConverter.toRgb(hsl)
        }

        // Placed after the footwear step because the bag may copy shirtColor.
        if (bagType != 0) {
            bagColor = if (Random.nextDouble() < 0.5) helmetColor else shirtColor
        }

        // skinColor is derived from accentColor, with lightness scaled by 0.9 (clamped) and
        // saturation by 0.25. hslColor is reused as scratch space here and for the earlier shades.
        accentColor = randomElementOf(ClipRect.instance.bagColors())
        run {
            val hsl = HslConverter.toHsl(accentColor, hslColor)
            hsl.lightness = MathUtils.scaleClamped(hsl.lightness, 0.9f)
            hsl.saturation = MathUtils.scale(hsl.saturation, 0.25f)
            skinColor = HslConverter.toRgb(hsl)
        }

        colorMode = "plain"
    }

    /**
     * itemId secondFreeId selects HandDown and itemId 2 selects the baby-carriage hand, tested in
     * that order. Any other value uses the side name from getSideName.
     */
    override fun getHandName(armature: ArmatureInstance): String {
        return if (itemId == secondFreeId) {
            "HandDown"
        } else if (itemId == 2) {
            "HandBabyCarriage"
        } else "Hand" + getSideName(armature)
    }

    /**
     * The base armature is dressed head first, then body, hands and legs, each step reading the
     * outfit chosen by rollRareEvent.
     */
    override fun createArmature(name: String): ArmatureInstance {
        val armature = super.createArmature(name)
        applyHead(armature)
        addCoatBodyParts(armature)
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    private fun updateHeadwear() {
        val temperature = woman.weather.feelsLikeTemperature.safeValue
        val hatProbability = if (temperature < 15) {
            MathUtil.mapRange(temperature, -2f, 10f, 0f, 0.2f)
        } else {
            MathUtil.mapRange(temperature, 15f, 25f, 0.2f, 0.8f)
        }
        // A roll below hatProbability gives pose 0, which applyHeadwear draws with no headwear.
        // Otherwise the roll times 3, truncated, plus 1 picks hat, cap or beret uniformly. Example
        // at 20 degrees: a 0.5 chance of no headwear.
        pose = if (Random.nextDouble() < hatProbability) 0 else (Random.nextDouble() * (hatStyleCount - 1)).toInt() + 1
        // -1 marks the colour as unset, so once chosen it persists across rolls.
        if (helmetColor == -1) {
            helmetColor = randomElementOf(ClipRect.instance.colors())
        }
    }

    private fun applyHeadwear(bone: Bone2) {
        if (pose == hatType) {
            bone.requireDisplay("hat").color = helmetColor
            // hatBack is optional on the bone, unlike hat.
            bone.findDisplay("hatBack")?.color = helmetColor
        } else if (pose == capType) {
            bone.requireDisplay("cap").color = helmetColor
        } else if (pose == beretType) {
            bone.requireDisplay("beret").color = helmetColor
        }
    }

    private fun applyHair(bone: Bone2) {
        // A style missing from hairNames leaves the head without hair.
        val hairName = hairNames[hairStyle] ?: return
        val hairDisplay = bone.requireDisplay(hairName)
        hairDisplay.color = jacketColor
    }

    private fun applyHead(armature: ArmatureInstance) {
        val bone = armature.requireBone("Head")
        addFaceParts(bone)
        applyHair(bone)
        applyHeadwear(bone)
        // applyHelmet is applied only to a seated figure.
        if (seated) {
            applyHelmet(bone)
        }
    }

    private fun addCoatBodyParts(armature: ArmatureInstance) {
        // Each flag or type drawn in rollRareEvent adds its display here. A skirtType_current of 0
        // adds no skirt, and the collar and scarf share the coat colour.
        val bone = armature.requireBone("CoatBody")
        if (hasCollar) {
            bone.setDisplayAt("collar", baseColor)
        }
        if (hasScarf) {
            bone.setDisplayAt("scarf", baseColor)
        }
        if (wearsJacket) {
            bone.setDisplayAt("jacket", jacketColor3)
        }
        if (wearsCoat) {
            bone.setDisplayAt("coat", baseColor)
        }
        if (wearsBlouse) {
            bone.setDisplayAt("blouse", blouseColor)
        }
        if (skirtType_current == skirtType) {
            bone.setDisplayAt("skirt", skirtColor)
        }
        if (skirtType_current == miniSkirtType) {
            bone.setDisplayAt("miniSkirt", skirtColor)
        }
        if (hasStrap) {
            bone.setDisplayAt("strap", strapColor)
        }
        if (wearsCoat || wearsJacket) {
            bone.findDisplay("buttons")
        }
    }

    private fun addFaceParts(bone: Bone2) {
        // weatherColor is the bare-skin colour used throughout for the face, arms, thighs and
        // legs.
        bone.setDisplayAt("face", weatherColor)
        bone.setDisplayAt("skin", weatherColor)
        bone.getDisplayAt("brow", jacketColor)

        if (skyKind == ManAppearanceBase.lowChanceKey) {
            bone.findDisplay("glasses")
        } else if (skyKind == ManAppearanceBase.mediumChanceKey) {
            bone.findDisplay("sunglasses")
        }
        if (rainVisible) {
            bone.findDisplay("medMask")
        }
    }

    private fun applyHands(armature: ArmatureInstance) {
        // HandDown and HandBabyCarriage are optional bones. Each is shown only when itemId selects
        // it, and is then dressed like the other hands.
        val downBone = armature.findBone("HandDown")
        if (downBone != null) {
            downBone.isActive = itemId == secondFreeId
            if (downBone.isActive) {
                applyHand(armature, "Down")
            }
        }

        val carriageBone = armature.findBone("HandBabyCarriage")
        if (carriageBone != null) {
            carriageBone.isActive = itemId == 2
            if (carriageBone.isActive) {
                applyHand(armature, "BabyCarriage")
            }
        }

        // Called for every side; applyHand returns when neither a hand bone nor a shoulder bone
        // exists.
        applyHand(armature, "Left")
        applyHand(armature, "Right")
        applyHand(armature, "Umbrella")
    }

    private fun applyHand(armature: ArmatureInstance, sideName: String) {
        var handBone: Bone2? = null
        var sleeveShoulderBone: Bone2? = null
        var sleeveForearmBone: Bone2? = null
        // Sleeves take the jacket colour when a jacket is worn, and the coat colour otherwise.
        var coatColor = baseColor
        if (wearsJacket) {
            coatColor = jacketColor3
        }
        var bone = armature.findBone("Hand$sideName")
        if (bone != null) {
            // Hides the hand that holds the carried item (itemId is not firstFreeId and handSide
            // names this side). Also hides the right hand when itemId is 2.
            if (itemId != firstFreeId && handSide == sideName || itemId == 2 && sideName == "Right") {
                bone.isActive = false
                return
            }

            // Every hand bone that stays active receives the bag display.
            if (bagType == handBagType) {
                bone.setDisplayAt("handBag", bagColor)
            }
            if (bagType == bigBagType) {
                bone.setDisplayAt("bigBag", bagColor)
            }
            handBone = bone
        } else {
            // Without a hand bone, the arm is made of Shoulder and Forearm bones. A Forearm must
            // then exist, as checkNotNull below enforces.
            bone = armature.findBone("Shoulder$sideName")
            if (bone != null) {
                sleeveShoulderBone = bone
                sleeveForearmBone = armature.findBone("Forearm$sideName")
            }
        }

        if (bone == null) {
            return
        }
        if (sleeveShoulderBone != null) {
            if (hasSleeves) {
                sleeveShoulderBone.setDisplayAt("sleeve", coatColor)
            } else {
                sleeveShoulderBone.setDisplayAt("skin", weatherColor)
            }
            checkNotNull(sleeveForearmBone)
            if (hasSleeves) {
                sleeveForearmBone.setDisplayAt("sleeve", coatColor)
            }
            if (hasGloves) {
                sleeveForearmBone.setDisplayAt("glove", gloveColor)
            }
            // Bare skin shows on the forearm whenever gloves or sleeves are missing.
            if (!hasGloves || !hasSleeves) {
                sleeveForearmBone.setDisplayAt("skin", weatherColor)
            }
        } else {
            // Reaching here means bone came from the Hand lookup, so handBone is set. If the hand
            // carries shoulder display data, sleeve, glove and skin go into its shoulder and
            // forearm containers; otherwise they go directly onto the hand bone.
            if (handBone!!.getDisplayData("shoulder") != null) {
                val sleeveShoulder = handBone.getDisplayByPath("shoulder") as DisplayObjectContainer
                val sleeveForearm = handBone.getDisplayByPath("forearm") as DisplayObjectContainer
                if (hasSleeves) {
                    handBone.insertDisplay(sleeveShoulder, "sleeve", coatColor)
                } else {
                    handBone.insertDisplay(sleeveShoulder, "skin", weatherColor)
                }
                if (hasSleeves) {
                    handBone.insertDisplay(sleeveForearm, "sleeve", coatColor)
                }
                if (hasGloves) {
                    handBone.insertDisplay(sleeveForearm, "glove", gloveColor)
                }
                if (!hasSleeves || !hasGloves) {
                    handBone.insertDisplay(sleeveForearm, "skin", weatherColor)
                }
            } else {
                if (hasSleeves) {
                    handBone.setDisplayAt("sleeve", coatColor)
                }
                if (hasGloves) {
                    handBone.setDisplayAt("glove", gloveColor)
                }
                if (!hasGloves || !hasSleeves) {
                    handBone.setDisplayAt("skin", weatherColor)
                }
            }
        }
    }

    private fun applyLegs(armature: ArmatureInstance) {
        applyThigh(armature, "Left")
        applyThigh(armature, "Right")
        applyLeg(armature, "Left")
        applyLeg(armature, "Right")
    }

    private fun applyThigh(armature: ArmatureInstance, sideName: String) {
        val thighBone = armature.requireBone("Thigh$sideName")
        thighBone.setDisplayAt("skin", weatherColor)
    }

    private fun applyLeg(armature: ArmatureInstance, sideName: String) {
        // Each leg gets skin plus boots or shoes in shirtColor, and the Leg bone is required.
        val legBone = armature.requireBone("Leg$sideName")
        legBone.setDisplayAt("skin", weatherColor)
        if (footwearType == bootType) {
            legBone.setDisplayAt("boot", shirtColor)
        }
        if (footwearType == shoeType) {
            legBone.setDisplayAt("shoe", shirtColor)
        }
    }
}
