/*
 * Holds a man's appearance state, such as colors, pose, seat, newspaper and umbrella flags, and
 * keeps the armature's bones and displays in line with it. Armatures come from the factory through
 * createArmature, which records the hand side and mirrors every armature except Front, Back and
 * SitFront. Each armature change then runs updateItems, which swaps hand or arm bones against the
 * umbrella and attaches the umbrella body and handle only once. Random rolls pick a sky tint, a
 * sky kind and rain visibility from the man's location and weather. updateNewspaper switches to
 * the seated armature and plays a numbered sitting animation.
 */
package app.man.script

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.anim.Bone2
import app.walk.CreatureBody
import color.ColorTransform
import app.random.RandomUtils
import random.RandomSource
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class ManAppearanceBase(protected val man: Man, armatureFactory: ArmatureFactory) :
    CreatureBody(man, armatureFactory) {
    private var colorTransform =  ColorTransform.identity()
    /**
     * -1 means no tint has been chosen yet; initSkyColor fills it once and leaves it alone after
     * that.
     */
    var weatherColor: Int = -1
    var hairColor = 0xFFFFFF
    var jacketColor = 0xFFFFFF
    var coatColor = 0xFFFFFF
    /**
     * Stays -1 until sitDown sets it to 0.
     */
    var pose = -1
    var helmetColor = -1
    var shoeColor = 0xFFFFFF
    var pantsColor = 0xFFFFFF
    var shirtColor = 0xFFFFFF
    var accentColor = 0xFFFFFF
    var skinColor = 0xFFFFFF
    var colorMode: String = "plain"
    var itemId = -1
    /**
     * forcedId and preferredId use -1 for "none"; updateNewspaper falls back from one to the other
     * and then to a random pick.
     */
    var forcedId: Int = -1
    var preferredId: Int = -1
    var newspaperVisible: Boolean = false
    protected var skyKind = -1
    protected var rainVisible: Boolean = false
    protected var handSide: String? = null
    private var rareEvent = false
    /**
     * Passed as the upper bound of the random animation id when neither preferredId nor forcedId
     * applies.
     */
    var choiceCount = 0
    var isSpecial = false
    protected var seated = false
    var hasVisor = false
    var hasGlasses = false

    /**
     * Every name except Front, Back and SitFront is mirrored by negating scaleX, so a "Profile"
     * armature with scaleX 1 ends at -1. handSide is "Right" only for Front.
     */
    override fun createArmature (name: String): ArmatureInstance {
        val armature = armatureFactory.create(name)
        handSide = getSideName(armature)
        val flipX = name != "Front" && name != "Back" && name != "SitFront"
        if (flipX) {
          val display = armature.getDisplay()
          display.scaleX = display.scaleX * -1
        }
        return armature
    }

    override fun onArmatureChange () {
        // An armature change that leaves no armature is an error here, whereas updateItems on its
        // own would just return.
        if (getArmatureOrNull() == null) {
            throw RuntimeException("Armature is null")
        }
        updateItems()
    }

    /**
     * Each read draws a new random number, so two reads can differ; initSkyColor reads it only
     * once. With blmPercent 0.3, about 30% of reads give 0x555555.
     */
    private val skyTint: Int
        get () {
            val info = man.landscapeView.landscape.context.getLocation().info
            if (info != null) {
                if (RandomSource.nextFloat() < info.blmPercent) {
                    return 0x555555
                }
            }
            return 0xFFFFFF
        }

    /**
     * The container must have a "plain" child, or the cast fails. That child is shown and tinted
     * with accentColor only in "plain" mode, and hidden otherwise.
     */
    private fun applyColorMode (e: DisplayObjectContainer) {
        val isPlainMode = colorMode == "plain"
        val d = e.getChildByNameOrNull("plain") as DisplayObject
        d.isVisible = isPlainMode
        if (isPlainMode) {
            val colorTransform = d.requestColorTransform()
            ColorTransform.setColor(colorTransform, accentColor)
            d.applyColorTransform()
        }
    }

    /**
     * Switches to SitFront and plays the animation named by the decimal id, so 3 plays "3".
     * updateItems then re-syncs the umbrella bones for the new armature.
     */
    private fun playSitting (i: Int) {
        getArmature("SitFront")
        requireArmature().animator.play("" + i)
        updateItems()
    }

    fun isSeated (): Boolean {
        return seated
    }

    /**
     * Rare event with a 0.5% chance per roll. Afterwards the sky tint is set unless weatherColor
     * already holds one.
     */
    open fun rollRareEvent () {
        rareEvent = RandomSource.nextFloat() < 0.005
        initSkyColor()
    }

    /**
     * 20% of calls take lowChanceKey. Otherwise a second roll picks mediumChanceKey with 0.3 for
     * clear, 0.2 for fair, 0.1 for partlyCloudy and 0.05 for other skies. For clear skies that
     * sets some key 0.2 + 0.8 × 0.3 = 44% of the time; otherwise skyKind keeps its old value.
     */
    protected fun chooseSky () {
        val c = RandomSource
        if (c.nextFloat() < 0.2) {
            skyKind = lowChanceKey
            return
        }
        val sky = man.weather.sky
        var partial = 0.05f
        if (sky.clouds.value == "clear") partial = 0.3f
        if (sky.clouds.value == "fair") partial = 0.2f
        if (sky.clouds.value == "partlyCloudy") partial = 0.1f
        if (c.nextFloat() < partial) {
            skyKind = mediumChanceKey
            return
        }
    }

    /**
     * Needs both rain and a roll under the density, so a density of 0.4 shows rain about 40% of
     * the time.
     */
    protected fun rollUmbrella () {
        val precipitation = man.weather.sky.precipitation
        rainVisible = precipitation.isRain() && RandomSource.nextFloat() < precipitation.resolveDensity()
    }

    /**
     * The newspaper shows only when z is true and preferredId is set. The id is preferredId in
     * that case, otherwise forcedId, otherwise random. For example, z true with preferredId 2
     * plays "2" with the Newspaper bone visible.
     */
    fun updateNewspaper (z: Boolean) {
        newspaperVisible = z && preferredId != -1
        var i = if (newspaperVisible) preferredId else forcedId
        if (i == -1) {
            i = RandomUtils.randomInt(0, choiceCount)
        }
        playSitting(i)
        val newspaper = requireArmature().findBone("Newspaper")
        if (newspaper != null) {
            newspaper.isVisible = newspaperVisible
        }
    }

    protected fun initSkyColor () {
        if (weatherColor != -1) return
        weatherColor = skyTint
    }

    /**
     * The umbrella shows only when the man's umbrella is open and canTap holds. The bone that
     * getUmbrellaHandName names is hidden while the umbrella shows; if that bone is missing,
     * SitFront hides the right forearm and shoulder instead. The method stops early when there is
     * no HandUmbrella bone.
     */
    fun updateItems () {
        if (getArmatureOrNull() == null) return
        val umbrellaOpen = man.isUmbrellaOpen()
        val showUmbrella = umbrellaOpen && man.canTap
        val armature = requireArmature()
        // Holds only for the seated armature.
        val hasNewspaper = getArmatureOrNull() != null && armature.name == "SitFront"
        val hand = armature.findBone(getUmbrellaHandName(armature))
        if (hand != null) {
            hand.isVisible = !showUmbrella
        }
        else if (hasNewspaper) {
            armature.requireBone("ForearmRight").isVisible = !showUmbrella
            armature.requireBone("ShoulderRight").isVisible = !showUmbrella
        }
        val umbrellaHand = armature.findBone("HandUmbrella") ?: return
        umbrellaHand.isVisible = showUmbrella
        var umbrellaBone = umbrellaHand
        // An Umbrella bone, when present, replaces HandUmbrella as the bone that receives the
        // umbrella displays.
        val umbrella = armature.findBone("Umbrella")
        if (umbrella != null) {
            umbrella.isVisible = showUmbrella
            umbrellaBone = umbrella
        }
        var umbrellaDisplay: DisplayObjectContainer? = null
        // An existing "umbrella" child of the default parent is reused before the one found
        // through the bone's display path.
        if (umbrellaBone.getDisplayData("umbrella") != null) {
            val parent = umbrellaBone.getDefaultParent() as DisplayObjectContainer
            umbrellaDisplay = parent.getChildByNameOrNull("umbrella") as DisplayObjectContainer?
            if (umbrellaDisplay == null) {
                umbrellaDisplay = umbrellaBone.getDisplayByPath("umbrella") as DisplayObjectContainer
            }
        }
        // the umbrella body is already attached
        if (umbrellaDisplay != null && umbrellaDisplay.getChildByNameOrNull("body") != null) return
        val parent = umbrellaBone.getDefaultParent() as DisplayObjectContainer
        // This second check, on the default parent, keeps repeated calls from creating a duplicate
        // body and handle.
        if (parent.getChildByNameOrNull("body") != null) return
        applyBody(umbrellaBone, umbrellaDisplay)
    }

    fun sitDown () {
        pose = 0
        seated = true
    }

    /**
     * The "helmet" display must be a container, or the cast throws. helmetColor is inserted as its
     * "color", and the visor and glass displays are added only when their flags are set.
     */
    protected fun applyHelmet (head: Bone2) {
        val d = head.getDisplayByPath("helmet")
        val helmet = d as DisplayObjectContainer
        head.insertDisplay(helmet, "color", helmetColor)
        if (hasVisor) {
            head.createDisplay(helmet, "visor")
        }
        if (hasGlasses) {
            head.createDisplay(helmet, "glass")
        }
    }

    /**
     * Creates "body" and "handle" under e, which may be null, then applies the color mode to the
     * body.
     */
    protected open fun applyBody (bone: Bone2, e: DisplayObjectContainer?) {
        val d = bone.createDisplay(e, "body") as DisplayObjectContainer
        bone.createDisplay(e, "handle")
        applyColorMode(d)
    }

    protected open fun getHandName (a: ArmatureInstance): String {
        return "Hand" + getSideName(a)
    }

    protected fun getSideName (a: ArmatureInstance): String {
        return if (a.name == "Front") "Right" else "Left"
    }

    /**
     * Profile uses the hand on its own side. Other armatures take the hand opposite the current
     * armature's side: Front gives side "Right" and so "HandLeft", while Back gives "Left" and so
     * "HandRight".
     */
    protected open fun getUmbrellaHandName (a: ArmatureInstance): String {
        return if (a.name == "Profile")
            getHandName(a)
        else
            "Hand" + if (getSideName(requireArmature()) == "Left") "Right" else "Left"
    }

    /**
     * Initializers run in declaration order: firstFreeId is 0 and secondFreeId is 1, leaving
     * idCounter at 2 for later ids. lowChanceKey is 0 and mediumChanceKey is 1.
     */
    companion object {
        private val stateNames = arrayOf("Profile", "Front", "Back", "SitFront")

        @JvmField
        protected var idCounter = 0

        @JvmField
        val firstFreeId = idCounter++

        @JvmField
        val secondFreeId = idCounter++

        private var chanceKeyCounter = 0

        val lowChanceKey = chanceKeyCounter++
        val mediumChanceKey = chanceKeyCounter++
    }
}
