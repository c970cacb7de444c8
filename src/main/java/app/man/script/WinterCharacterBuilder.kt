/*
 * Rolls a random outfit for a person figure from the feels-like temperature and then draws that
 * outfit onto each armature view. rollRareEvent reads the temperature and picks one style chooser
 * by the person's slotIndex. The chooser sets hat, clothing, colour and shoe fields, and
 * finalizeChoices then fills in any field still left at -1. createArmature reads those shared
 * fields later and attaches displays to head, body, arm and leg bones, so the rolling has to
 * happen before any armature is built. The bear, moroz and claus styles skip rolling altogether
 * and get fixed outfits in createArmature.
 */
package app.man.script

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.anim.Bone2
import app.random.RandomUtils
import app.random.WeightedSelector
import color.ColorUtil
import gl.particles.Vector2
import math.MathUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.random.Random

/**
 * Builds one person's appearance: private fields hold the rolled choices, and the apply and dress
 * methods turn them into bone displays.
 */
class WinterCharacterBuilder(private val gentleman: PersonModel, armatureFactory: ArmatureFactory) : ManAppearanceBase(gentleman, armatureFactory) {
    /**
     * Feels-like temperature, copied in rollRareEvent; every weight and chance below is remapped
     * from it.
     */
    private var temperature = 0f
    /**
     * Set only for bald hair style, at 50%; adds the baldHair display.
     */
    private var hasBaldHair = false
    private var hasBeard = false
    private var hasMoustache = false
    /**
     * Index into the CLOTHING_ ids (0 to 4); picked by weight in most styles and fixed in a few.
     */
    private var clothingType = 0
    private var hasScarf = false
    /**
     * Forced true by finalizeChoices when a tie or bow tie was chosen.
     */
    private var hasShirtChest = false
    /**
     * Forced true by finalizeChoices whenever a shirt collar was chosen.
     */
    private var hasBodyChest = false
    private var hasShirtCollar = false
    private var hasTie = false
    private var hasBowTie = false
    private var hasTShirtStripes = false
    private var hasButtons = false
    private var hasTopLayer = false
    private var hasPants = false
    /**
     * HAIR_ id; only HAIR_STANDARD draws the hair display.
     */
    private var hairStyle = HAIR_STANDARD
    /**
     * Sized by hatTypeCount (11), so index 0 is the no-hat weight; chooseHair also borrows it for
     * the two hair-style weights.
     */
    private val hatWeights = FloatArray(hatTypeCount)
    /**
     * One weight per clothing id (5 entries); each chooser clears it before filling it.
     */
    private val clothingWeights = FloatArray(clothingTypeCount)
    /**
     * One weight per shoe id (3 entries); only the boots slot is ever written, and it is never
     * cleared between calls.
     */
    private val shoeWeights = FloatArray(shoeTypeCount)
    private var clothesColor = 0xffffff
    private var hatColor = 0xffffff
    private var hairTone = 0xffffff
    private var scarfColor = 0xffffff
    private var bowTieColor = 0x555555
    private var tShirtStripeColor = 0xffffff
    /**
     * -1 means not yet chosen; 0 is bare arm, SLEEVE_LONG is 1, SLEEVE_SHORT is 2.
     */
    private var sleeveType: Int = -1
    /**
     * -1 means not yet rolled, 0 means skin colour on arms, 1 means arms use altSkinTone.
     */
    private var useAltSkinTone = -1
    private var altSkinTone = 0xffffff
    /**
     * Weights 0.8 for no accessory (0), 0.1 diplomat, 0.02 portfel and 0.02 violin; consulted only
     * while accessoryType is -1.
     */
    var accessoryPicker: WeightedSelector<Int> =
        WeightedSelector(arrayOf(Pair(0.8f, 0), Pair(0.1f, ACCESSORY_DIPLOMAT), Pair(0.02f, ACCESSORY_PORTFEL), Pair(0.02f, ACCESSORY_VIOLIN)))
    /**
     * -1 until finalizeChoices picks from accessoryPicker.
     */
    private var accessoryType = -1
    private val accessoryColor = 0xffffff
    /**
     * Leg colour used for pants, thigh tint, pelvis and the SitFront pelvis.
     */
    private var pantsColor3 = 0xffffff
    /**
     * -1 when chooseSock made no roll, 0 for no sock, 1 for drawing the sock display.
     */
    private var sockStyle = -1
    private var sockColor = 0xffffff
    /**
     * SHOE_ id; applyLeg draws shoe for boots and shoe2 for the alternative, nothing for standard.
     */
    private var shoeType: Int = SHOE_STANDARD

    init {
        choiceCount = 9
        preferredId = 5
    }

    /**
     * Hides the down hand, umbrella hand and umbrella bones; the special outfits show none of
     * them.
     */
    private fun hideHandItems(armature: ArmatureInstance) {
        armature.requireBone("HandDown").isVisible = false
        armature.requireBone("HandUmbrella").isVisible = false
        armature.requireBone("Umbrella").isVisible = false
    }

    /**
     * Bear outfit: the inherited pose field holds a hat id, defaulting to 0 (no hat), and at a 25%
     * chance becomes an ushanka, or a cap or summer hat when it is warmer than 15.
     */
    private fun dressBear(armature: ArmatureInstance) {
        val choices: MutableList<Int> = ArrayList()
        choices.add(HAT_USHANKA)
        if (temperature > 15) {
            choices.add(HAT_CAP)
            choices.add(HAT_SUMMER)
        }
        pose = 0
        if (Random.nextFloat() < 0.25) {
            // The choices list always holds HAT_USHANKA; above 15 degrees it also holds cap and
            // summer hat, each with an equal share.
            pose = RandomUtils.randomElement(choices.toTypedArray()) as Int
        }
        // pose is no longer -1 here, so chooseHat keeps the hat and only picks its colour.
        chooseHat()
        hideHandItems(armature)
        applyBoneSet(armature, "bear")
        // Returns null for pose 0, so the scaling below runs only when a hat was drawn.
        val d = addHat(armature.requireBone("Head"))
        if (d != null) {
            // Ushanka is scaled 1.3 and any other hat 1.5 to fit the bear head.
            val s = if (pose == HAT_USHANKA) 1.3f else 1.5f
            d.scaleX = s
            d.scaleY = s
            // Shifts the hat by headOffset times the person scale: at scale 2 that is x -10.5 and
            // y about -7.17.
            d.x += headOffset.values[0] * gentleman.scale
            d.y += headOffset.values[1] * gentleman.scale
        }
    }

    /**
     * Draws the torso layers on the Body bone in a fixed order, using the flags set by the
     * choosers and by finalizeChoices.
     */
    private fun applyClothing(armature: ArmatureInstance) {
        var b = armature.requireBone("Body")
        val c = b.getDefaultParent() as DisplayObjectContainer
        if (clothingType == CLOTHING_COAT) {
            b.setDisplayAt("coat", clothesColor)
        }
        if (clothingType == CLOTHING_WINTER_JACKET) {
            b.setDisplayAt("winterJacket", clothesColor)
        }
        if (clothingType == CLOTHING_JACKET) {
            b.setDisplayAt("jacket", clothesColor)
        }
        // A long shirt counts as a t-shirt too, so it gets the tshirt display and the shirtLong
        // display on top.
        val hasTShirt: Boolean = clothingType == CLOTHING_TSHIRT || clothingType == CLOTHING_SHIRT_LONG
        if (hasTShirt) {
            b.setDisplayAt("tshirt", clothesColor)
        }
        // Stripes are drawn only over a t-shirt base, after the base so they stay on top.
        if (hasTShirt && hasTShirtStripes) {
            b.setDisplayAt("tShirtStripes", tShirtStripeColor)
        }
        if (clothingType == CLOTHING_SHIRT_LONG) {
            b.setDisplayAt("shirtLong", clothesColor)
        }
        if (hasShirtCollar) {
            b.setDisplayAt("shirtCollar", clothesColor)
        }
        if (hasShirtChest) {
            b.getDisplayAt("shirtChest", shirtColor)
        }
        if (hasBodyChest) {
            b.setDisplayAt("bodyChest", weatherColor)
        }
        if (hasTie) {
            b.findDisplay("tie")
        }
        if (hasBowTie) {
            b.getDisplayAt("bowTie", bowTieColor)
        }
        // The scarf is placed on Head or Body by applyScarf depending on the view.
        if (hasScarf) {
            applyScarf(armature)
        }
        if (hasButtons) {
            b.findDisplay("buttons")
        }
        // The pelvis piece is skipped in the SitFront view, where applySitPelvis handles the
        // pelvis instead.
        var hasPelvis: Boolean = !armature.name.equals("SitFront")
        // Only t-shirt, long shirt and jacket show the pelvis; coats and winter jackets do not.
        hasPelvis = hasPelvis and (hasTShirt || clothingType == CLOTHING_SHIRT_LONG || clothingType == CLOTHING_JACKET)
        if (hasPelvis) {
            b.setDisplayAt("pelvis", pantsColor3)
        }
    }

    /**
     * Claus outfit: fixes weatherColor to white and hairTone to 0xeeeeee before drawing, so the
     * face and beard use those colours whatever was rolled.
     */
    private fun dressClaus(armature: ArmatureInstance) {
        weatherColor = 0xffffff
        hairTone = 0xeeeeee
        hideHandItems(armature)
        applyBoneSet(armature, "claus")
        var b = armature.requireBone("Head")
        applyFace(b)
        b.getDisplayAt("beard", hairTone)
        b.getDisplayAt("moustache", hairTone)
    }

    /**
     * Draws skin in weatherColor and brows in hairTone; adds glasses or sunglasses when skyKind
     * equals the low or medium chance key, and a medMask while rainVisible is set.
     */
    private fun applyFace(bone: Bone2) {
        bone.setDisplayAt("skin", weatherColor)
        bone.getDisplayAt("brow", hairTone)
        if (skyKind == ManAppearanceBase.lowChanceKey) {
            bone.findDisplay("glasses")
        } else if (skyKind == ManAppearanceBase.mediumChanceKey) {
            bone.findDisplay("sunglasses")
        }
        if (rainVisible) {
            bone.findDisplay("medMask")
        }
    }

    /**
     * Hair for the standard style, with an optional fringe for bald heads; beard and moustache are
     * drawn on top, all in hairTone.
     */
    private fun applyHair(bone: Bone2) {
        if (hairStyle == HAIR_STANDARD) {
            bone.getDisplayAt("hair", hairTone)
        }
        if (hasBaldHair) {
            bone.getDisplayAt("baldHair", hairTone)
        }
        if (hasBeard) {
            bone.getDisplayAt("beard", hairTone)
        }
        if (hasMoustache) {
            bone.getDisplayAt("moustache", hairTone)
        }
    }

    /**
     * Draws the arm either on a single hand bone, or on separate shoulder and forearm bones
     * when the armature has no hand bone for this side.
     */
    private fun applyArm(armature: ArmatureInstance, side: String) {
        // Ends up pointing at the hand bone, or at the shoulder bone when the view has no hand
        // bone for this side.
        var handBone: Bone2?
        var shoulder: Bone2? = null
        var forearm: Bone2? = null

        // first attempt normal hand bone
        handBone = armature.findBone("Hand$side")
        // A hand bone is hidden and nothing else drawn when itemId differs from firstFreeId and
        // handSide is this side.
        if (handBone != null) {
            // No accessory is drawn on that hand when it is hidden here.
            if (itemId != firstFreeId && handSide == side) {
                handBone.isVisible = false
                return
            }
            if (accessoryType == ACCESSORY_DIPLOMAT) {
                handBone.setDisplayAt("diplomat", accessoryColor)
            }
            if (accessoryType == ACCESSORY_PORTFEL) {
                handBone.setDisplayAt("portfel", accessoryColor)
            }
            if (accessoryType == ACCESSORY_VIOLIN) {
                handBone.setDisplayAt("violin", accessoryColor)
            }
        } else {
            // Fallback for views that split the arm: requireBone makes a Forearm bone mandatory
            // once a Shoulder bone exists.
            handBone = armature.findBone("Shoulder$side")
            if (handBone != null) {
                shoulder = handBone
                forearm = armature.requireBone("Forearm$side")
            }
        }
        // Neither a hand nor a shoulder bone exists for this side (e.g. Umbrella in a view without
        // it), so the arm is skipped.
        if (handBone == null) {
            return
        }
        // hairColor is reused as the arm skin colour: weatherColor, or altSkinTone when
        // finalizeChoices rolled it on.
        hairColor = weatherColor
        if (useAltSkinTone == 1) {
            hairColor = altSkinTone
        }
        // Split arm: long sleeves cover shoulder and forearm, short sleeves only the shoulder.
        if (shoulder != null) {
            if (sleeveType == SLEEVE_LONG) {
                shoulder.setDisplayAt("sleeve", clothesColor)
            }
            if (sleeveType == SLEEVE_SHORT) {
                shoulder.setDisplayAt("shortSleeve", clothesColor)
            }
            // Shoulder skin shows only for bare (0) or short sleeves, while forearm skin is drawn
            // in every case.
            if (sleeveType == 0 || sleeveType == SLEEVE_SHORT) {
                shoulder.setDisplayAt("skin", hairColor)
            }
            if (sleeveType == SLEEVE_LONG && forearm != null) {
                forearm.setDisplayAt("sleeve", clothesColor)
            }
            if (forearm != null) {
                forearm.setDisplayAt("skin", hairColor)
            }
        } else {
            // Single hand bone with shoulder and forearm sub-containers: layers are inserted into
            // each container instead of onto the bone.
            val shoulder1 = handBone.getDisplayData("shoulder")
            if (shoulder1 != null) {
                val s = handBone.getDisplayByPath("shoulder") as DisplayObjectContainer
                val f = handBone.getDisplayByPath("forearm") as DisplayObjectContainer

                if (sleeveType == SLEEVE_LONG) {
                    handBone.insertDisplay(s, "sleeve", clothesColor)
                } else if (sleeveType == SLEEVE_SHORT) {
                    handBone.insertDisplay(s, "shortSleeve", clothesColor)
                }
                // In the single-bone branches skin uses weatherColor directly, not the alternative
                // tone.
                handBone.insertDisplay(s, "skin", weatherColor)
                if (sleeveType == SLEEVE_LONG) {
                    handBone.insertDisplay(f, "sleeve", clothesColor)
                }
                handBone.insertDisplay(f, "skin", weatherColor)
            } else {
                // Plain hand bone without sub-containers: sleeve and skin go straight onto the
                // bone.
                if (sleeveType == SLEEVE_LONG) {
                    handBone.setDisplayAt("sleeve", clothesColor)
                } else if (sleeveType == SLEEVE_SHORT) {
                    handBone.setDisplayAt("shortSleeve", clothesColor)
                }
                handBone.setDisplayAt("skin", weatherColor)
            }
        }
    }

    /**
     * HandDown is shown only when itemId equals secondFreeId, which finalizeChoices sets when an
     * accessory was chosen.
     */
    private fun applyHands(armature: ArmatureInstance) {
        // HandDown bone is optional
        val handDown = armature.findBone("HandDown")
        if (handDown != null) {
            handDown.isVisible = itemId == secondFreeId
            if (handDown.isVisible) {
                applyArm(armature, "Down")
            }
        }
        // Each remaining side is tried in turn; applyArm returns silently when a view lacks that
        // side's bones.
        applyArm(armature, "Left")
        applyArm(armature, "Right")
        applyArm(armature, "Umbrella")
    }

    /**
     * Walks hat ids 1 to 10 and draws the HAT_NAMES entry whose index equals pose, tinted with
     * hatColor except the summer hat, which is only looked up by name.
     */
    private fun addHat(bone: Bone2): DisplayObject? {
        var i = 1
        val len = HAT_NAMES.size
        while (i < len) {
            val name = HAT_NAMES[i]
            if (pose == i) {
                return if (i == HAT_SUMMER) {
                    bone.findDisplay(name)
                } else {
                    bone.getDisplayAt(name, hatColor)
                }
            }
            i++
        }
        // Reached only for pose 0 or an id outside 1 to 10; a seated person then gets applyHelmet.
        if (seated) {
            applyHelmet(bone)
        }
        return null
    }

    /**
     * Head order is face, then hair, then hat, so the hat display is added after the hair.
     */
    private fun applyHeadDetails(armature: ArmatureInstance) {
        val b = armature.requireBone("Head")
        applyFace(b)
        applyHair(b)
        addHat(b)
    }

    /**
     * Pants, skin, sock and shoe for one leg; views with a Thigh bone take pants on it, others
     * tint the leg's own thigh display and nest further layers under its leg container.
     */
    private fun applyLeg(armature: ArmatureInstance, side: String) {
        val leg = armature.requireBone("Leg$side")
        val thigh = armature.findBone("Thigh$side")
        var pants: DisplayObjectContainer? = null
        if (thigh != null) {
            thigh.insertDisplay(null, "pants", pantsColor3)
        } else {
            var c = leg.requireDisplay("thigh")
            c.setColorLight(pantsColor3)
            // Later inserts on the Leg bone use this container as parent; in the Thigh branch it
            // stays null.
            pants = leg.getDisplayByPath("leg") as DisplayObjectContainer
        }
        if (hasPants) {
            leg.insertDisplay(pants, "pants", pantsColor3)
        }
        // Skin shows on the leg for boots, the alternative shoe, or bare legs; standard shoes with
        // pants show none.
        if (shoeType == SHOE_BOOTS || shoeType == SHOE_ALT || !hasPants) {
            leg.insertDisplay(pants, "skin", weatherColor)
        }
        // Only sockStyle 1 draws a sock; 0 and -1 draw nothing.
        if (sockStyle == 1) {
            leg.createDisplayAt(pants, "sock", sockColor)
        }
        if (shoeType == SHOE_BOOTS) {
            leg.createDisplayAt(pants, "shoe", shoeColor)
        }
        if (shoeType == SHOE_ALT) {
            leg.createDisplayAt(pants, "shoe2", shoeColor)
        }
    }

    /**
     * Left leg first, then right; both Leg bones must exist because applyLeg calls requireBone.
     */
    private fun applyLegs(armature: ArmatureInstance) {
        applyLeg(armature, "Left")
        applyLeg(armature, "Right")
    }

    /**
     * Moroz outfit: same fixed white weatherColor and 0xeeeeee hairTone as claus, but the hand
     * items stay visible.
     */
    private fun dressMoroz(armature: ArmatureInstance) {
        weatherColor = 0xffffff
        hairTone = 0xeeeeee
        applyBoneSet(armature, "moroz")
        var b = armature.requireBone("Head")
        applyFace(b)
        b.getDisplayAt("beard", hairTone)
        b.getDisplayAt("moustache", hairTone)
    }

    /**
     * SitFront pelvis is shown and tinted with the pants colour only for a t-shirt; any other
     * clothing hides the bone.
     */
    private fun applySitPelvis(armature: ArmatureInstance) {
        val b = armature.requireBone("PelvisFront")
        val d = b.getDefaultParent() as DisplayObject
        val hasTShirt: Boolean = clothingType == CLOTHING_TSHIRT
        b.isVisible = hasTShirt
        if (hasTShirt) {
            d.setColorLight(pantsColor3)
        }
    }

    /**
     * Front, Back and SitFront views carry the scarf on the Head bone; every other view uses Body.
     */
    private fun applyScarf(armature: ArmatureInstance) {
        val boneName = when (armature.name) {
            "Front", "Back", "SitFront" -> {
                "Head"
            } else -> {
                "Body"
            }
        }
        val b = armature.requireBone(boneName)
        b.setDisplayAt("scarf", scarfColor)
    }

    /**
     * Calls findDisplay with the outfit name on every bone of the armature, so each bone that has
     * such a display receives it.
     */
    private fun applyBoneSet(armature: ArmatureInstance, name: String) {
        val bones = armature.bones
        val n = bones.size
        for (i in 0 until n) {
            val b = bones[i]
            b.findDisplay(name)
        }
    }

    /**
     * False when pose is cap, cup, baseball, panama, military or peaked hat; true for no hat, hat,
     * ushanka, cylinder and summer hat.
     */
    private fun isHatCompatible(): Boolean {
        return pose != HAT_CAP && pose != HAT_CUP && pose != HAT_BASEBALL && pose != HAT_PANAMA && pose != HAT_MILITARY && pose != HAT_PEAKED
    }

    /**
     * Weight of a clothing id at the current temperature: coat and winter jacket go from 1 at 5
     * degrees to 0 at 16, jacket 0 at 8 to 1 at 15, long shirt 1 at 15 to 0 at 25, t-shirt 0 at 18
     * to 1 at 25; any other id weighs 0.
     */
    private fun getLayerWeight(layer: Int): Float {
        var h = MathUtil.remap(temperature, 5f, 16f, 1f, 0f)
        if (layer == CLOTHING_COAT) {
            return h
        }
        if (layer == CLOTHING_WINTER_JACKET) {
            return h
        }
        if (layer == CLOTHING_TSHIRT) {
            h = MathUtil.remap(temperature, 18f, 25f, 0f, 1f)
            return h
        }
        if (layer == CLOTHING_SHIRT_LONG) {
            h = MathUtil.remap(temperature, 15f, 25f, 1f, 0f)
            return h
        }
        if (layer == CLOTHING_JACKET) {
            h = MathUtil.remap(temperature, 8f, 15f, 0f, 1f)
            return h
        }
        return 0f
    }

    /**
     * Chance of dropping the hat: 0 at 0 degrees up to 0.8 at 30, after the 0.8 factor.
     */
    private val hatProbability: Float
        private get() {
            val p = MathUtil.remap(temperature, 0f, 30f, 0f, 1f)
            return p * 0.8f
        }

    /**
     * Fills every choice the style chooser left unset, in an order where later steps read earlier
     * ones.
     */
    private fun finalizeChoices() {
        chooseSky()
        rollUmbrella()
        if (accessoryType == -1) {
            accessoryType = accessoryPicker.pick()
        }
        // An item id of -1 becomes firstFreeId, or secondFreeId when an accessory was picked,
        // which later shows HandDown.
        if (itemId == -1) {
            itemId = firstFreeId
            if (accessoryType != 0) {
                itemId = secondFreeId
            }
        }
        if (clothingType == CLOTHING_COAT) {
            hasButtons = Random.nextFloat() < 0.5
        }
        // Sleeve comes before alt skin tone because chooseAltSkinTone reads sleeveType.
        if (sleeveType == -1) {
            chooseSleeve()
        }
        if (useAltSkinTone == -1) {
            chooseAltSkinTone()
        }
        if (hasShirtCollar) {
            hasBodyChest = true
        }
        if (hasTie || hasBowTie) {
            hasShirtChest = true
        }
        hasTopLayer = clothingType == CLOTHING_TSHIRT || clothingType == CLOTHING_SHIRT_LONG || clothingType == CLOTHING_JACKET
        // Runs last so chooseSock sees the final shoeType and hasPants.
        if (sockStyle == -1) {
            chooseSock()
        }
    }

    /**
     * Sky colour, hair and extras, done before the style chooser so choosers can overwrite any of
     * these fields.
     */
    private fun initLayers() {
        initSkyColor()
        chooseHair()
        chooseExtras()
    }

    /**
     * Default style: hat via chooseHat, then clothing by weight from coat-free candidates, since
     * the coat slot keeps its zero.
     */
    private fun chooseClothing() {
        chooseHat()
        clothingWeights.fill(0f)
        clothingWeights[CLOTHING_WINTER_JACKET] = getLayerWeight(CLOTHING_WINTER_JACKET)
        clothingWeights[CLOTHING_SHIRT_LONG] = getLayerWeight(CLOTHING_SHIRT_LONG)
        clothingWeights[CLOTHING_JACKET] = getLayerWeight(CLOTHING_JACKET)
        // The t-shirt weight is multiplied by 4, so at 25 degrees it weighs 4 against the long
        // shirt's 0.
        clothingWeights[CLOTHING_TSHIRT] = getLayerWeight(CLOTHING_TSHIRT) * 4
        clothingType = RandomUtils.pickWeightedIndex(clothingWeights)
        var clothesPalette = ManPalette.clothesColors
        if (clothingType == CLOTHING_TSHIRT) {
            clothesPalette = SummerPalette.colors
        }
        clothesColor = ColorUtil.pickRandom(clothesPalette)
        if (clothingType == CLOTHING_COAT) {
            hasTie = true
        } else if (clothingType == CLOTHING_JACKET) {
            if (isHatCompatible()) {
                hasTie = 0.5 < Random.nextFloat()
                if (!hasTie) {
                    hasBowTie = 0.1 < Random.nextFloat()
                    bowTieColor = ColorUtil.pickRandom(ManPalette.bowTieColors)
                }
            }
            if (!hasTie && !hasBowTie) {
                hasShirtCollar = true
            }
        } else if (clothingType == CLOTHING_TSHIRT) {
            hasShirtCollar = Random.nextFloat() < 0.5
            hasTShirtStripes = Random.nextFloat() < 0.1
            tShirtStripeColor = ColorUtil.pickRandom(SummerPalette.colors)
        } else if (clothingType == CLOTHING_SHIRT_LONG) {
            hasShirtCollar = Random.nextFloat() < 0.5
        }
        // Scarf chance is half of a 1 to 0 ramp over 0 to 8 degrees: 50% at 0 degrees, none from 8
        // up.
        val chance = MathUtil.remap(temperature, 0f, 8f, 1f, 0f)
        hasScarf = Random.nextFloat() < chance * 0.5
        // Half of the scarves match the hat colour, the rest come from the scarf palette.
        scarfColor = if (Random.nextFloat() < 0.5) ColorUtil.pickRandom(ManPalette.scarfColors) else hatColor
        hasPants = true
        // Only t-shirts may lose the pants; the leg colour then comes from the summer palette.
        if (clothingType == CLOTHING_TSHIRT) {
            hasPants = rollPants()
        }
        pantsColor3 = if (hasPants) ColorUtil.pickRandom(ManPalette.pantsColors) else ColorUtil.pickRandom(SummerPalette.colors)
        // Boots weigh 0.01 at 5 degrees and 1 at 15 degrees.
        shoeWeights[SHOE_BOOTS] = MathUtil.remap(temperature, 5f, 15f, 0.01f, 1f)
        shoeType = RandomUtils.pickWeightedIndex(shoeWeights)
        var shoePalette = ManPalette.shoeColors
        // Above 10 degrees shoes take their colour from the summer shoe palette.
        if (temperature > 10) {
            shoePalette = ManPalette.summerShoeColors
        }
        shoeColor = ColorUtil.pickRandom(shoePalette)
    }

    /**
     * Dark style: hat is none, cup or military, where the no-hat weight grows from 0 at 5 degrees
     * to 1 at 25; hat, clothes and pants are all 0x303030.
     */
    private fun chooseWinterStyle() {
        hatWeights.fill(0f)
        hatWeights[0] = MathUtil.remap(temperature, 5f, 25f, 0f, 1f)
        hatWeights[HAT_CUP] = 1f
        hatWeights[HAT_MILITARY] = 0.5f
        pose = RandomUtils.pickWeightedIndex(hatWeights)
        hatColor = 0x303030
        clothingWeights.fill(0f)
        clothingWeights[CLOTHING_SHIRT_LONG] = getLayerWeight(CLOTHING_SHIRT_LONG)
        clothingWeights[CLOTHING_TSHIRT] = getLayerWeight(CLOTHING_TSHIRT)
        clothingType = RandomUtils.pickWeightedIndex(clothingWeights)
        clothesColor = 0x303030
        hasPants = rollPants()
        pantsColor3 = 0x303030
        shoeType = SHOE_ALT
        shoeColor = ColorUtil.pickRandom(ManPalette.shoeColors)
    }

    /**
     * Fixed military hat with long shirt or t-shirt, alternative shoes and the same dark colour
     * everywhere, shoes included.
     */
    private fun chooseWarmStyle() {
        pose = HAT_MILITARY
        hatColor = 0x303030
        clothingWeights.fill(0f)
        clothingWeights[CLOTHING_SHIRT_LONG] = getLayerWeight(CLOTHING_SHIRT_LONG)
        clothingWeights[CLOTHING_TSHIRT] = getLayerWeight(CLOTHING_TSHIRT)
        clothingType = RandomUtils.pickWeightedIndex(clothingWeights)
        clothesColor = 0x303030
        hasPants = rollPants()
        pantsColor3 = 0x303030
        shoeType = SHOE_ALT
        shoeColor = 0x303030
    }

    /**
     * Hat and cylinder weigh 1 at 5 degrees down to 0 at 25, cap 0 at -5 up to 1 at 10; clothing
     * weights hold only the coat curve.
     */
    private fun chooseTshirtStyle() {
        hatWeights.fill(0f)
        hatWeights[HAT_HAT] = MathUtil.remap(temperature, 5f, 25f, 1f, 0f)
        hatWeights[HAT_CYLINDER] = MathUtil.remap(temperature, 5f, 25f, 1f, 0f)
        hatWeights[HAT_CAP] = MathUtil.remap(temperature, -5f, 10f, 0f, 1f)
        pose = RandomUtils.pickWeightedIndex(hatWeights)
        hatColor = ColorUtil.pickRandom(ManPalette.formalHatColors)
        clothingWeights.fill(0f)
        clothingWeights[CLOTHING_COAT] = getLayerWeight(CLOTHING_COAT)
        clothingType = RandomUtils.pickWeightedIndex(clothingWeights)
        clothesColor = ColorUtil.pickRandom(ManPalette.clothesColors)
        if (clothingType == CLOTHING_TSHIRT) {
            hasShirtCollar = Random.nextFloat() < 0.5
            if (!hasShirtCollar) {
                hasTie = 0.5 < Random.nextFloat()
            }
        }
        // After the t-shirt branch, a second roll gives a tie at 50%, otherwise a bow tie at 90%.
        if (Random.nextFloat() < 0.5) {
            hasTie = true
        } else {
            hasBowTie = 0.1 < Random.nextFloat()
        }
        hasShirtChest = hasTie || hasBowTie
        hasPants = true
        pantsColor3 = ColorUtil.pickRandom(ManPalette.pantsColors)
        shoeType = SHOE_BOOTS
        shoeColor = ColorUtil.pickRandom(ManPalette.shoeColors)
    }

    /**
     * Bare arms (sleeveType 0) never use the alternative tone; otherwise its chance falls from 1
     * at -5 degrees to 0 at 15.
     */
    private fun chooseAltSkinTone() {
        useAltSkinTone = 0
        if (sleeveType != 0) {
            val chance = MathUtil.remap(temperature, -5f, 15f, 1f, 0f)
            useAltSkinTone = if (Random.nextFloat() < chance) 1 else 0
        }
        if (useAltSkinTone != 0) {
            // The alternative arm colour matches either the hat or the clothes, 50% each.
            altSkinTone = if (Random.nextFloat() < 0.5) hatColor else clothesColor
        }
    }

    /**
     * Hair colour, style and facial hair; when weatherColor is 0x555555 hairTone becomes 0, black.
     */
    private fun chooseHair() {
        hairTone = RandomUtils.randomElementOf(ManPalette.hairColors)
        if (weatherColor == 0x555555) {
            hairTone = 0
        }
        // hatWeights is reused here for hair style weights
        hatWeights.fill(0f)
        // 90% standard hair, 10% bald; the other nine hat slots stay zero and so take no part in
        // the pick.
        hatWeights[HAIR_STANDARD] = 0.9f
        hatWeights[HAIR_BALD] = 0.1f
        hairStyle = RandomUtils.pickWeightedIndex(hatWeights)
        if (hairStyle == HAIR_BALD) {
            hasBaldHair = Random.nextFloat() < 0.5
        }
        hasBeard = Random.nextFloat() < 0.1
        hasMoustache = Random.nextFloat() < 0.1
        // The tone kept is this second pick, with the same black override below.
        hairTone = ColorUtil.pickRandom(ManPalette.hairColors)
        if (weatherColor == 0x555555) {
            hairTone = 0
        }
    }

    /**
     * Keeps a hat already set in pose and only rolls one when pose is -1; either way it ends by
     * choosing hatColor from a palette matched to the hat.
     */
    private fun chooseHat() {
        var hat = pose
        if (hat == -1) {
            hatWeights.fill(0f)
            // Hat weights are filled only for slotIndex 0; other slots pick from an all-zero
            // table.
            if (gentleman.slotIndex == 0) {
                hatWeights[HAT_MILITARY] = 0.5f
                hatWeights[HAT_HAT] = MathUtil.remap(temperature, 5f, 16f, 1f, 0f)
                hatWeights[HAT_CAP] = MathUtil.remap(temperature, -5f, 10f, 0f, 1f)
                val warm = MathUtil.remap(temperature, 10f, 25f, 0f, 1f)
                hatWeights[HAT_BASEBALL] = warm
                hatWeights[HAT_PANAMA] = warm
                hatWeights[HAT_PEAKED] = warm
                hatWeights[HAT_SUMMER] = MathUtil.remap(temperature, 20f, 25f, 0f, 1f)
                hatWeights[HAT_CUP] = MathUtil.remap(temperature, 5f, 16f, 1f, 0f)
                // Ushanka weighs 1 at -5 degrees and 0 from 0 degrees up, so it appears only in
                // frost.
                hatWeights[HAT_USHANKA] = MathUtil.remap(temperature, -5f, 0f, 1f, 0f)
            }
            hat = RandomUtils.pickWeightedIndex(hatWeights)
            // Warm weather may still remove the hat: at 30 degrees the chance is 0.8.
            if (Random.nextFloat() < hatProbability) {
                hat = 0
            }
            pose = hat
        }
        var palette = ManPalette.hatColors
        // Cylinder, hat and cap use formal colours; military hats use them too, with a 20% switch
        // to military colours.
        if (hat == HAT_CYLINDER || hat == HAT_HAT || hat == HAT_CAP) {
            palette = ManPalette.formalHatColors
        } else if (hat == HAT_MILITARY) {
            palette = ManPalette.formalHatColors
            if (Random.nextFloat() < 0.2) {
                palette = ManPalette.militaryColors
            }
        } else if (hat == HAT_USHANKA || hat == HAT_CUP) {
            palette = ManPalette.warmHatColors
        }
        hatColor = ColorUtil.pickRandom(palette)
    }

    /**
     * Pants chance is 1 at 10 degrees falling to 0 at 30.
     */
    private fun rollPants(): Boolean {
        val chance = MathUtil.remap(temperature, 10f, 30f, 1f, 0f)
        return Random.nextFloat() < chance
    }

    /**
     * Long sleeves except on t-shirts, which are bare (0) at 20% and short otherwise.
     */
    private fun chooseSleeve() {
        sleeveType = SLEEVE_LONG
        if (clothingType == CLOTHING_TSHIRT) {
            sleeveType = if (Random.nextFloat() < 0.2) 0 else SLEEVE_SHORT
        }
    }

    private fun chooseSock() {
        // Read as boots, or the alternative shoe without pants, since && binds tighter than ||; a
        // sock then shows at 30%.
        if (shoeType == SHOE_BOOTS || shoeType == SHOE_ALT && !hasPants) {
            sockStyle = if (Random.nextFloat() < 0.3) 1 else 0
            sockColor = ColorUtil.pickRandom(ManPalette.sockColors)
        }
    }

    /**
     * Military style: one military colour is shared by hat, clothes and pants; the hat is dropped
     * at 10%.
     */
    private fun chooseBasicStyle() {
        val color = ColorUtil.pickRandom(ManPalette.militaryColors)
        pose = if (Random.nextFloat() < 0.1) 0 else HAT_MILITARY
        if (hatColor != -1) {
            hatColor = color
        }
        clothingWeights.fill(0f)
        clothingWeights[CLOTHING_COAT] = getLayerWeight(CLOTHING_COAT)
        clothingWeights[CLOTHING_SHIRT_LONG] = getLayerWeight(CLOTHING_SHIRT_LONG)
        clothingWeights[CLOTHING_TSHIRT] = getLayerWeight(CLOTHING_TSHIRT) * 4
        clothingType = RandomUtils.pickWeightedIndex(clothingWeights)
        clothesColor = color
        if (clothingType == CLOTHING_TSHIRT) {
            hasShirtCollar = Random.nextFloat() < 0.5
            if (!hasShirtCollar) {
                hasTie = 0.5 < Random.nextFloat()
            }
        }
        hasPants = true
        pantsColor3 = color
        shoeType = SHOE_BOOTS
        shoeColor = ColorUtil.pickRandom(ManPalette.shoeColors)
    }

    /**
     * Sailor-like fixed outfit: striped collared t-shirt, no pants with 0xeeeeee legs, boots in
     * summer shoe colours; the summer hat is dropped at 10%.
     */
    private fun chooseSuitStyle() {
        pose = if (Random.nextFloat() < 0.1) 0 else HAT_SUMMER
        clothingType = CLOTHING_TSHIRT
        clothesColor = ColorUtil.pickRandom(ManPalette.summerShirtColors)
        hasShirtCollar = true
        hasTShirtStripes = true
        tShirtStripeColor = ColorUtil.pickRandom(ManPalette.stripeColors)
        hasPants = false
        pantsColor3 = 0xeeeeee
        shoeType = SHOE_BOOTS
        shoeColor = ColorUtil.pickRandom(ManPalette.summerShoeColors)
    }

    /**
     * One suit colour is shared by hat, jacket, pants and shoes; the hat is one of four at equal
     * weights, then dropped at the hatProbability chance.
     */
    private fun chooseHatlessStyle() {
        val color = ColorUtil.pickRandom(ManPalette.suitColors)
        hatWeights.fill(0f)
        hatWeights[HAT_HAT] = 1f
        hatWeights[HAT_PANAMA] = 1f
        hatWeights[HAT_CAP] = 1f
        hatWeights[HAT_SUMMER] = 1f
        val hat = RandomUtils.pickWeightedIndex(hatWeights)
        pose = if (Random.nextFloat() < hatProbability) 0 else hat
        if (hatColor != -1) {
            hatColor = color
        }
        clothingType = CLOTHING_JACKET
        clothesColor = color
        // A bow tie appears only when the roll exceeds 0.8, so 20%; without one a shirt collar is
        // drawn.
        hasBowTie = 0.8 < Random.nextFloat()
        bowTieColor = ColorUtil.pickRandom(ManPalette.bowTieColors)
        if (!hasBowTie) {
            hasShirtCollar = true
        }
        hasPants = true
        pantsColor3 = color
        shoeType = SHOE_BOOTS
        shoeColor = color
    }

    private fun chooseExtras() {
        accentColor = ColorUtil.pickRandom(ManPalette.extraColors)
    }

    /**
     * Detaches children named bear, moroz or claus from each bone's container that has one, before
     * an ordinary outfit is drawn.
     */
    private fun removeCharacterNames(armature: ArmatureInstance) {
        val bones = armature.bones
        val n = bones.size
        for (i in 0 until n) {
            val b = bones[i]
            if (b.getDefaultParent() is DisplayObjectContainer) {
                val c = b.getDefaultParent() as DisplayObjectContainer
                var j = 0
                val m = characterNames.size
                while (j < m) {
                    val d = c.getChildByNameOrNull(characterNames[j])
                    if (d != null) {
                        d.parent?.removeChild(d)
                    }
                    j++
                }
            }
        }
    }

    /**
     * Entry point for rolling: the temperature is copied first because every chooser reads it.
     */
    override fun rollRareEvent() {
        temperature = gentleman.weather.feelsLikeTemperature.safeValue
        // Special outfits are fixed and drawn by createArmature, so no choices are rolled for
        // them.
        if (gentleman.slotIndex == PersonModel.STYLE_BEAR || gentleman.slotIndex == PersonModel.STYLE_MOROZ || gentleman.slotIndex == PersonModel.STYLE_CLAUS) {
            return
        }
        initLayers()
        if (gentleman.slotIndex == PersonModel.STYLE_CLASSIC) {
            chooseTshirtStyle()
        } else if (gentleman.slotIndex == PersonModel.STYLE_MILITARY) {
            chooseBasicStyle()
        } else if (gentleman.slotIndex == PersonModel.STYLE_SAILOR) {
            chooseSuitStyle()
        } else if (gentleman.slotIndex == PersonModel.STYLE_SUIT) {
            chooseHatlessStyle()
        } else if (gentleman.slotIndex == PersonModel.STYLE_DARK) {
            chooseWinterStyle()
        } else if (gentleman.slotIndex == PersonModel.STYLE_UNIFORM) {
            chooseWarmStyle()
        } else {
            chooseClothing()
        }
        finalizeChoices()
    }

    /**
     * Builds the base armature, then either a fixed special outfit or the rolled outfit in order:
     * cleanup, head, torso, SitFront pelvis, arms and legs.
     */
    override fun createArmature(name: String): ArmatureInstance {
        var armature = super.createArmature(name)
        if (gentleman.slotIndex == PersonModel.STYLE_BEAR) {
            dressBear(armature)
            return armature
        }
        if (gentleman.slotIndex == PersonModel.STYLE_MOROZ) {
            dressMoroz(armature)
            return armature
        }
        if (gentleman.slotIndex == PersonModel.STYLE_CLAUS) {
            dressClaus(armature)
            return armature
        }
        removeCharacterNames(armature)
        applyHeadDetails(armature)
        applyClothing(armature)
        if (armature.name.equals("SitFront")) {
            applySitPelvis(armature)
        }
        applyHands(armature)
        applyLegs(armature)
        return armature
    }

    /**
     * Moroz replaces the body with its own display on the pelvis; every other style uses the base
     * body.
     */
    override fun applyBody(b: Bone2, pelvis: DisplayObjectContainer?) {
        if (gentleman.slotIndex == PersonModel.STYLE_MOROZ) {
            b.createDisplay(pelvis, "moroz")
        } else {
            super.applyBody(b, pelvis)
        }
    }

    /**
     * With an accessory (itemId equal to secondFreeId) the held hand is HandDown, otherwise the
     * hand for the view's side.
     */
    override fun getHandName(armature: ArmatureInstance): String {
        return if (itemId == secondFreeId) "HandDown" else "Hand" + getSideName(armature)
    }

    /**
     * Profile and Front views hold the umbrella in the item hand; other views use the hand
     * opposite the holder side, where "Left" gives HandRight and any other side HandLeft.
     */
    override fun getUmbrellaHandName(armature: ArmatureInstance): String {
        if (armature.name == "Profile" || armature.name == "Front") return getHandName(armature)
        var holderSide: String = getSideName(requireNotNull(armature))
        var side: String? = null
        side = if (holderSide == "Left") {
            "Right"
        } else {
            "Left"
        }
        return "Hand$side"
    }

    companion object {
        /**
         * Counter that hands out the hair-style ids, 0 for standard and 1 for bald.
         */
        private var nextHairIndex = 0
        private val HAIR_STANDARD = nextHairIndex++
        private val HAIR_BALD = nextHairIndex++
        private val characterNames = arrayOf("bear", "moroz", "claus")
        /**
         * Bear hat offset, multiplied by the person scale in dressBear.
         */
        private val headOffset = Vector2(-5.25f, -3.5874999f)
        /**
         * Starts at 1 so that hat id 0 means no hat; after the ten ids below the count is 11.
         */
        private var hatTypeCount = 1 // 0, hat is off
        /**
         * Ids 1 to 10 in this order; HAT_NAMES below is indexed by the same id.
         */
        private val HAT_CUP = hatTypeCount++
        private val HAT_CAP = hatTypeCount++
        private val HAT_HAT = hatTypeCount++
        private val HAT_USHANKA = hatTypeCount++
        private val HAT_BASEBALL = hatTypeCount++
        private val HAT_CYLINDER = hatTypeCount++
        private val HAT_PANAMA = hatTypeCount++
        private val HAT_MILITARY = hatTypeCount++
        private val HAT_PEAKED = hatTypeCount++
        private val HAT_SUMMER = hatTypeCount++
        private val HAT_NAMES = arrayOf(
            "no",  // 0
            "cup",  // 1
            "cap",  // 2
            "hat",  // 3
            "ushanka",  // 4
            "baseballHat",  // 5
            "cylinder",  // 6
            "panama",  // 7
            "militaryHat",  // 8
            "peakedHat",  // 9
            "summerHat" // 10
        )
        /**
         * Clothing ids: t-shirt 0, long shirt 1, jacket 2, coat 3, winter jacket 4, giving a count
         * of 5.
         */
        private var clothingTypeCount = 0
        private val CLOTHING_TSHIRT = clothingTypeCount++
        private val CLOTHING_SHIRT_LONG = clothingTypeCount++
        private val CLOTHING_JACKET = clothingTypeCount++
        private val CLOTHING_COAT = clothingTypeCount++
        private val CLOTHING_WINTER_JACKET = clothingTypeCount++
        private var SLEEVE_LONG = 1
        /**
         * Sleeve ids, with 0 meaning bare arms and -1 meaning not chosen yet.
         */
        private var SLEEVE_SHORT = 2
        /**
         * Accessory ids start after 0, which means none: diplomat 1, portfel 2, violin 3.
         */
        private var accessoryTypeCount = 1 // accessory 0 = none
        private val ACCESSORY_DIPLOMAT = accessoryTypeCount++
        private val ACCESSORY_PORTFEL = accessoryTypeCount++
        private val ACCESSORY_VIOLIN = accessoryTypeCount++
        private var shoeTypeCount = 0
        /**
         * Shoe ids: standard 0, boots 1, alternative 2, giving a count of 3.
         */
        private val SHOE_STANDARD = shoeTypeCount++
        private val SHOE_BOOTS = shoeTypeCount++
        private val SHOE_ALT = shoeTypeCount++
        val diplomatType: Int
            get() = ACCESSORY_DIPLOMAT
        /**
         * Read-only views of the private accessory ids for code outside the class.
         */
        val portfelType: Int
            get() = ACCESSORY_PORTFEL
        val violinType: Int
            get() = ACCESSORY_VIOLIN
    }
}
