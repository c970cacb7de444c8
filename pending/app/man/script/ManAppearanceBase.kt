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
    var weatherColor: Int = -1
    var hairColor = 0xFFFFFF
    var jacketColor = 0xFFFFFF
    var coatColor = 0xFFFFFF
    var pose = -1
    var helmetColor = -1
    var shoeColor = 0xFFFFFF
    var pantsColor = 0xFFFFFF
    var shirtColor = 0xFFFFFF
    var accentColor = 0xFFFFFF
    var skinColor = 0xFFFFFF
    var colorMode: String = "plain"
    var itemId = -1
    var forcedId: Int = -1
    var preferredId: Int = -1
    var newspaperVisible: Boolean = false
    protected var skyKind = -1
    protected var rainVisible: Boolean = false
    protected var handSide: String? = null
    private var rareEvent = false
    var choiceCount = 0
    var isSpecial = false
    protected var seated = false
    var hasVisor = false
    var hasGlasses = false

    override fun createArmature (name: String): ArmatureInstance {
        val a = armatureFactory.create(name)
        handSide = getSideName(a)
        // Side-facing armatures are mirrored horizontally; Front, Back and SitFront are drawn as
        // authored.
        val flipX = name != "Front" && name != "Back" && name != "SitFront"
        if (flipX) {
          val display = a.getDisplay()
          display.scaleX = display.scaleX * -1
        }
        return a
    }

    override fun onArmatureChange () {
        if (getArmatureOrNull() == null) {
            throw RuntimeException("Armature is null")
        }
        updateItems()
    }

    private val skyTint: Int
        get () {
            val info = man.landscapeView.landscape.context.getLocation().info
            if (info != null) {
                // blmPercent acts as a probability; e.g. 0.3 gives the darker tint on about 30% of
                // calls.
                if (RandomSource.nextFloat() < info.blmPercent) {
                    return 0x555555
                }
            }
            return 0xFFFFFF
        }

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

    private fun playSitting (i: Int) {
        getArmature("SitFront")
        requireArmature().animator.play("" + i)
        updateItems()
    }

    fun isSeated (): Boolean {
        return seated
    }

    open fun rollRareEvent () {
        // About one man in 200 gets the rare event.
        rareEvent = RandomSource.nextFloat() < 0.005
        initSkyColor()
    }

    protected fun chooseSky () {
        val c = RandomSource
        // 20% take the low key first; otherwise clearer skies give a higher chance of the medium
        // key, and skyKind may stay unchanged.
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

    protected fun rollUmbrella () {
        val c = man.weather.sky.precipitation
        // Rain angle doubles as the umbrella probability, so steeper rain means more umbrellas.
        rainVisible = c.isRain() && RandomSource.nextFloat() < c.resolveDensity()
    }

    fun updateNewspaper (z: Boolean) {
        newspaperVisible = z && preferredId != -1
        var i = if (newspaperVisible) preferredId else forcedId
        // Without a chosen id, a biased random pose from 0 up to choiceCount is used.
        if (i == -1) {
            i = RandomUtils.randomInt(0, choiceCount)
        }
        playSitting(i)
        val f = requireArmature().findBone("Newspaper")
        if (f != null) {
            f.isVisible = newspaperVisible
        }
    }

    protected fun initSkyColor () {
        // Only the first call picks a tint; later calls keep it until weatherColor is reset to -1.
        if (weatherColor != -1) return
        weatherColor = skyTint
    }

    fun updateItems () {
        if (getArmatureOrNull() == null) return
        val a0 = man.isUmbrellaOpen()
        // The umbrella shows only when open and canTap; the hand bone is hidden while it shows.
        val z = a0 && man.canTap
        val a = requireArmature()
        val hasNewspaper = getArmatureOrNull() != null && a.name == "SitFront"
        val hand = a.findBone(getUmbrellaHandName(a))
        if (hand != null) {
            hand.isVisible = !z
        }
        else if (hasNewspaper) {
            a.requireBone("ForearmRight").isVisible = !z
            a.requireBone("ShoulderRight").isVisible = !z
        }
        val e0 = a.findBone("HandUmbrella") ?: return
        e0.isVisible = z
        var f1 = e0 as Bone2
        val umbrella = a.findBone("Umbrella")
        if (umbrella != null) {
            umbrella.isVisible = z
            f1 = umbrella as Bone2
        }
        var e: DisplayObjectContainer? = null
        if (f1.getDisplayData("umbrella") != null) {
            val f = f1.getDefaultParent() as DisplayObjectContainer
            e = f.getChildByNameOrNull("umbrella") as DisplayObjectContainer?
            if (e == null) {
                e = f1.getDisplayByPath("umbrella") as DisplayObjectContainer
            }
        }
        // the umbrella body is already attached
        if (e != null && e.getChildByNameOrNull("body") != null) return
        val o = f1.getDefaultParent() as DisplayObjectContainer
        // Body is created at most once per parent container.
        if (o.getChildByNameOrNull("body") != null) return
        applyBody(f1, e)
    }

    fun sitDown () {
        pose = 0
        seated = true
    }

    protected fun applyHelmet (head: Bone2) {
        val d = head.getDisplayByPath("helmet")
        val e = d as DisplayObjectContainer
        head.insertDisplay(e, "color", helmetColor)
        if (hasVisor) {
            head.createDisplay(e, "visor")
        }
        if (hasGlasses) {
            head.createDisplay(e, "glass")
        }
    }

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

    protected open fun getUmbrellaHandName (a: ArmatureInstance): String {
        return if (a.name == "Profile")
            getHandName(a)
        else
            "Hand" + if (getSideName(requireArmature()) == "Left") "Right" else "Left"
    }

    companion object {
        private val stateNames = arrayOf("Profile", "Front", "Back", "SitFront")

        @JvmField
        protected var idCounter = 0

        /**
         * Ids are taken from idCounter in declaration order, so subclasses continuing the counter
         * get the next free values.
         */
        @JvmField
        val firstFreeId = idCounter++

        @JvmField
        val secondFreeId = idCounter++

        private var chanceKeyCounter = 0

        val lowChanceKey = chanceKeyCounter++
        val mediumChanceKey = chanceKeyCounter++
    }
}
