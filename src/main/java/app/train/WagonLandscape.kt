/*
 * Builds the visible load of one train wagon from a shared sprite tree. refresh3 picks a wagon
 * type and hands off to one builder per type. The type is whatever setState stored, or, while that
 * value is "random", the type held by the attached WagonSettings. Each builder finds or creates
 * named display objects, places them at stored coordinates scaled by landscapeVectorScale, adds
 * them to the wagon and colors them with color transforms. Values are chosen in a fixed order: the
 * wagon's own override fields come first, then the WagonSettings values, and for some properties a
 * random pick after that. WagonSettings.loadDefaults fills unset settings fields with random
 * choices; if type is still null when refresh3 runs, nothing is built.
 */
package app.train

import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import random.RandomSource
import app.random.RandomUtils
import color.ColorTransform

/**
 * A wagon whose length is fixed at construction and whose load layers are added by refresh3;
 * state3 holds either "random" or the type name last resolved.
 */
class WagonLandscape(train: Train, spriteTree: SpriteTree, landscapeView: LandscapeView3, dob: rs.lib.mp.pixi.DisplayObject) : TrainVan(train, landscapeView, dob) {
    /**
     * Optional settings consulted after the wagon's own overrides; refresh3 also reads its type
     * while state3 is "random".
     */
    private var settings: WagonSettings? = null
    /**
     * Open-container cargo override; when null, addOpenContainer asks the settings and falls back
     * to "empty".
     */
    private var cargoType: String? = null
    /**
     * Subtype override read by the container, ntv and tank builders before the settings subtype;
     * null means no override.
     */
    private var loadKind: String? = null
    /**
     * Paint layer key for containers; when this and the settings paint are both null, no paint
     * layer is added.
     */
    private var paintName: String? = null
    private val spriteTree = spriteTree
    /**
     * "random" makes refresh3 take the type from settings; after a refresh3 that reaches the
     * dispatch, it holds the type that was used.
     */
    private var state3: String = "random"
    /**
     * -1 means no override, so builders try the settings color next, whose default is also -1; for
     * example, container with both -1 ends in a random containerColors entry.
     */
    private var tint: Int = -1

    init {
        // 257.2 is in vector units, so with landscapeVectorScale 2 the length becomes 514.4.
        setLength(landscapeVectorScale * 257.2f)
    }

    /**
     * Repaints the trolley top, then adds a "Barrels" layer and a "FlatCar" layer, each multiplied
     * by its own fixed color; the flat car is added second, so it comes later in the child order.
     */
    private fun addBarrels() {
        paintTrolleyTop()
        var o: DisplayObject = spriteTree.findDisplayObject("Barrels") as DisplayObject
        // Index 0 of the stored coordinates is x and index 1 is y; both are multiplied by the same
        // scale as the wagon length.
        o.x = JsonErrorMapper.barrelsPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.barrelsPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "barrels"
        // The multiply color is set on the requested transform and only then applied; most tinted
        // parts in this class follow this request, set, apply sequence.
        var colorTransform = o.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x8f7147)
        o.applyColorTransform()
        o = spriteTree.findDisplayObject("FlatCar") as DisplayObject
        o.x = JsonErrorMapper.flatCarPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.flatCarPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "flatCar"
        colorTransform = o.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x785440)
        o.applyColorTransform()
    }

    /**
     * Used only by addOpenContainer; inserted at index 0 so it sits before every child the
     * container already has, and colored with setTint at strength 1f instead of a multiply color.
     */
    private fun addCoal() {
        val o = spriteTree.findDisplayObject("Coal") as DisplayObjectContainer
        o.x = JsonErrorMapper.coalPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.coalPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChildAt(o, 0)
        o.name = "coal"
        val colorTransform = o.requestColorTransform()
        ColorTransform.setTint(colorTransform, 0x222222, 1f)
    }

    /**
     * Resolves subtype, tint and paint key, then stacks paint, optional artwork, body and label
     * under the created "Container" object, in that child order.
     */
    private fun addContainer() {
        paintTrolleyTop()
        val o: DisplayObject = spriteTree.createDisplayObjectWithData("Container") as DisplayObject
        o.x = JsonErrorMapper.containerPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.containerPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "container"
        val m = o as DisplayObjectContainer
        // Stays null when neither loadKind nor a settings subtype exists; then no artwork branch
        // below matches.
        var kind: String? = loadKind
        if (kind == null) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                val s = wagonSettings.getSubtype()
                if (s != null) {
                    kind = s
                }
            }
        }
        // Tint fallback chain: the tint field, then the settings color, then a random palette
        // entry; for example, field -1 with settings color 0x123456 yields 0x123456 and skips the
        // random pick.
        var tint: Int = tint
        if (tint == -1) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                tint = wagonSettings.getColor()
            }
        }
        if (tint == -1) {
            tint = RandomUtils.randomElement(JsonErrorMapper.containerColors()) as Int
        }
        var s: String? = paintName
        if (s == null) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                s = wagonSettings.getPaint()
            }
        }
        // The paint layer is multiplied by the tint resolved so far, before any subtype branch can
        // change it.
        if (s != null) {
            val vanContPaint: DisplayObject = spriteTree.addChildByKey(m, s) as DisplayObject
            val colorTransform2 = vanContPaint.requestColorTransform()
            ColorTransform.setMulColor(colorTransform2, tint)
            vanContPaint.applyColorTransform()
        }
        var artwork: DisplayObject
        // Each matching subtype adds one artwork layer tagged "mirror"; all of them are drawn at
        // 0.8 alpha except "chinese", which keeps its own alpha.
        if (kind == "horizon") {
            artwork = spriteTree.addChildByKey(m, "horizon") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
        }
        if (kind == "chinese") {
            artwork = spriteTree.addChildByKey(m, "chinese") as DisplayObject
            artwork.data = "mirror"
        }
        if (kind == "sunrise") {
            artwork = spriteTree.addChildByKey(m, "sunrise") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
        }
        if (kind == "colombos") {
            artwork = spriteTree.addChildByKey(m, "colombos") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
        }
        if (kind == "wheat") {
            artwork = spriteTree.addChildByKey(m, "wheat") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
        }
        if (kind == "bananas") {
            artwork = spriteTree.addChildByKey(m, "bananas") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
        }
        if (kind == "green") {
            artwork = spriteTree.addChildByKey(m, "green") as DisplayObject
            artwork.alpha = 0.8f
            artwork.data = "mirror"
            // This overrides the tint after the paint layer was already colored, so only the body
            // below gets 0x3a9c5f; the paint keeps the earlier tint.
            tint = 0x3a9c5f
        }
        // The body is added after any artwork and is multiplied by the final tint; the label
        // follows at half alpha.
        val vanContBody = spriteTree.addChildByKey(m, "body") as DisplayObject
        val colorTransform = vanContBody.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, tint)
        vanContBody.applyColorTransform()
        val label = spriteTree.addChildByKey(m, "label") as DisplayObject
        label.alpha = 0.5f
    }

    /**
     * Builds the "NtvVan" group: body and top share one tint, a half-alpha label follows, and a
     * "horn" layer is added only for the "post" subtype.
     */
    private fun addNtvVan() {
        paintTrolleyTop()
        val o = spriteTree.createDisplayObjectWithData("NtvVan") as DisplayObjectContainer
        o.x = JsonErrorMapper.ntvPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.ntvPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "ntv"
        var tint: Int = tint
        if (tint == -1) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                tint = wagonSettings.getColor()
            }
        }
        if (tint == -1) {
            // Falls back to the ntvColors palette rather than the container palette when neither
            // override nor settings give a color.
            tint = RandomUtils.randomElement(JsonErrorMapper.ntvColors()) as Int
        }
        var kind: String? = loadKind
        if (kind == null) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                val s = wagonSettings.getSubtype()
                if (s != null) {
                    kind = s
                }
            }
        }
        val vanBody = spriteTree.addChildByKey(o, "body") as DisplayObject
        var colorTransform = vanBody.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, tint)
        vanBody.applyColorTransform()
        val vanTop = spriteTree.addChildByKey(o, "top") as DisplayObject
        colorTransform = vanTop.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, tint)
        vanTop.applyColorTransform()
        val label = spriteTree.addChildByKey(o, "label") as DisplayObject
        label.alpha = 0.5f
        if (kind == "post") {
            spriteTree.addChildByKey(o, "horn") as DisplayObject
        }
    }

    /**
     * Unlike most builders, this one does not repaint the trolley top; it adds "VanContainer" to
     * content, multiplies its body by a fixed color, then adds a cargo layer.
     */
    private fun addOpenContainer() {
        val vanContiner = spriteTree.findDisplayObject("VanContainer") as DisplayObjectContainer
        vanContiner.x = JsonErrorMapper.openContainerPosition().getCoordinates()[0] * landscapeVectorScale
        vanContiner.y = JsonErrorMapper.openContainerPosition().getCoordinates()[1] * landscapeVectorScale
        (content as DisplayObjectContainer).addChild(vanContiner)
        vanContiner.name = "container"
        var t: String? = null
        val trainWagon1Cont1Button = vanContiner.getChildByNameOrNull("body") as DisplayObject
        val colorTransform = trainWagon1Cont1Button.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x61403b)
        trainWagon1Cont1Button.applyColorTransform()
        // Cargo resolution: the field, else the settings cargo type, else "empty"; with no
        // settings and no field this gives "empty", and no cargo layer is added.
        var cargoType = cargoType
        if (cargoType == null) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                t = wagonSettings.getCargoType()
            }
            cargoType = t ?: "empty"
        }
        // Only "coal" and "sand" add a layer; any other value, including "empty", leaves the
        // container bare.
        if (cargoType == "coal") {
            addCoal()
        } else if (cargoType == "sand") {
            addSand()
        }
    }

    /**
     * Same placement pattern as addCoal, at index 0 and colored with setTint at strength 1f, but
     * with sand's own position and color.
     */
    private fun addSand() {
        val o = spriteTree.findDisplayObject("Sand") as DisplayObject
        o.x = JsonErrorMapper.sandPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.sandPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChildAt(o, 0)
        o.name = "sand"
        val colorTransform = o.requestColorTransform()
        ColorTransform.setTint(colorTransform, 0xa68c3c, 1f)
    }

    /**
     * Builds the "Tank" group: resolves subtype and tint, adds four base parts, then a
     * subtype-specific decal set, an optional logo and the final tint on body, right plate and
     * rails.
     */
    private fun addTank() {
        paintTrolleyTop()
        var kind: String? = loadKind
        if (kind == null) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                val s = wagonSettings.getSubtype()
                if (s != null) {
                    kind = s
                }
            }
        }
        var tint: Int = tint
        if (tint == -1) {
            val wagonSettings = settings
            if (wagonSettings != null) {
                tint = wagonSettings.getColor()
            }
        }
        // The accent color comes only from settings; -1 means none, and only the "oink" branch
        // reads it.
        var accentColor = -1
        val tankSettings = settings
        if (tankSettings != null) {
            accentColor = tankSettings.getAccentColor()
        }
        val tank = spriteTree.createDisplayObjectWithData("Tank") as DisplayObjectContainer
        tank.x = JsonErrorMapper.tankPosition().getCoordinates()[0] * landscapeVectorScale
        tank.y = JsonErrorMapper.tankPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(tank)
        tank.name = "tank"
        // All four base parts are added up front; at the end only body, rightPlate and rails (if
        // visible) receive the tint.
        val body = spriteTree.addChildByKey(tank, "body") as DisplayObject
        val rails = spriteTree.addChildByKey(tank, "rails") as DisplayObject
        val leftPlate = spriteTree.addChildByKey(tank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.addChildByKey(tank, "rightPlate") as DisplayObject
        // Set only by the "oil" and "well" branches; a non-null name adds a logo after the branch
        // chain.
        var logoName: String? = null
        if (kind == "milk") {
            val vanBodyMilk = spriteTree.addChildByKey(tank, "milk") as DisplayObjectContainer
            val vanBodyMilkLabel = vanBodyMilk.getChildByNameOrNull("label")!!
            vanBodyMilkLabel.data = "mirror"
        } else if (kind == "chem") {
            // Chem tanks get a random chem palette color only when no tint was resolved from the
            // override or the settings.
            if (tint == -1) {
                tint = JsonErrorMapper.chemColors().pick() as Int
            }
            val vanBodyChem = spriteTree.addChildWithData(tank, "chem") as DisplayObjectContainer
            var wagonSettings = this.settings
            var cargo: String? = null
            if (wagonSettings != null) {
                cargo = wagonSettings.getCargo()
            }
            // Settings cargo wins, then a random chem cargo; a null after both ends the build with
            // an exception, before any cargo layer is added.
            if (cargo == null) {
                cargo = JsonErrorMapper.chemCargos().pick() as String?
            }
            if (cargo == null) {
                throw IllegalStateException("Required value was null.".toString())
            }
            spriteTree.addChildByKey(vanBodyChem, cargo) as DisplayObject
            spriteTree.addChildByKey(vanBodyChem, "stripe")
            // Gives a 20% chance of a dirt layer; for example, a draw of 0.15 adds it and 0.35
            // does not.
            if (RandomSource.nextDouble() < 0.2) {
                spriteTree.addChildByKey(vanBodyChem, "dirt")
            }
            val vanBodyChemLabel = spriteTree.addChildByKey(vanBodyChem, "label") as DisplayObject
            vanBodyChemLabel.data = "mirror"
        } else if (kind == "sulfuric") {
            val vanBodyChem = spriteTree.addChildWithData(tank, "chem") as DisplayObjectContainer
            val vanBodyChemBioh = spriteTree.addChildByKey(vanBodyChem, "biohazard") as DisplayObject
            vanBodyChemBioh.color = 0xe1b365
            val vanBodyChemDirt = spriteTree.addChildByKey(vanBodyChem, "dirt") as DisplayObject
            vanBodyChemDirt.color = 0x474747
            val vanBodyChemIron = spriteTree.addChildByKey(vanBodyChem, "sulfuric") as DisplayObjectContainer
            spriteTree.addChildByKey(vanBodyChem, "plateRight") as DisplayObject
            val vanBodyChemPlateRight = spriteTree.addChildByKey(vanBodyChem, "plateRight") as DisplayObject
            vanBodyChemPlateRight.color = 0x555555
            val vanBodyChemIronLabel = vanBodyChemIron.getChildByNameOrNull("label")!!
            vanBodyChemIronLabel.data = "mirror"
            tint = 0x686867
        } else if (kind == "propane") {
            val vanBodyChem = spriteTree.addChildWithData(tank, "chem") as DisplayObjectContainer
            val vanBodyChemPropane = spriteTree.addChildByKey(vanBodyChem, "propane") as DisplayObjectContainer
            val vanBodyChemPlateRight = spriteTree.addChildByKey(vanBodyChem, "plateRight") as DisplayObject
            vanBodyChemPlateRight.color = 0x555555
            vanBodyChemPropane.data = "mirror"
        } else if (kind == "alcohol") {
            val vanBodyAlco = spriteTree.addChildByKey(tank, "alcohol") as DisplayObjectContainer
            vanBodyAlco.data = "mirror"
        } else if (kind == "oink") {
            if (tint == -1) {
                tint = if (RandomSource.nextDouble() < 0.5) 0xffffff else 0x46413a
            }
            var decalColor = -1
            if (tint == 0xffffff) {
                decalColor = 0x46413a
            }
            val vanBodyOil = spriteTree.addChildByKey(tank, "oink") as DisplayObjectContainer
            // The accent color recolors the whole oink group; loadDefaults sets one only for the
            // 0x46413a body.
            if (accentColor != -1) {
                vanBodyOil.color = accentColor
            }
            val vanBodyOilLabel = vanBodyOil.getChildByNameOrNull("label")!!
            vanBodyOilLabel.data = "mirror"
            if (decalColor != -1) {
                vanBodyOilLabel.color = decalColor
            }
            val vanBodyOilPlateLabel = vanBodyOil.getChildByNameOrNull("plateLabel")!!
            if (decalColor != -1) {
                vanBodyOilPlateLabel.color = decalColor
            }
        } else if (kind == "vegOil") {
            val vanBodyOil = spriteTree.addChildByKey(tank, "vegOil") as DisplayObjectContainer
            val vanBodyOilLabel = vanBodyOil.getChildByNameOrNull("label")!!
            vanBodyOilLabel.data = "mirror"
            val vanBodyOilPlateLabel = vanBodyOil.getChildByNameOrNull("plateLabel")!!
            vanBodyOilPlateLabel.data = "mirror"
            // These tanks keep their own colors, the body is not tinted
            return
        } else if (kind == "water") {
            val vanBodyWater = spriteTree.addChildByKey(tank, "water") as DisplayObjectContainer
            val vanBodyWaterLabel = vanBodyWater.getChildByNameOrNull("label")!!
            vanBodyWaterLabel.data = "mirror"
            val vanBodyWaterPlateLabel = vanBodyWater.getChildByNameOrNull("plateLabel")!!
            vanBodyWaterPlateLabel.data = "mirror"
            // Same early exit as vegOil: no logo is added and the base parts keep their colors.
            return
        } else if (kind == "oil") {
            // Making rails visible here is what lets the final step tint them; the oil logo is
            // also drawn at 0.15 alpha.
            rails.isVisible = true
            logoName = "Oil"
            tint = 0x46413a
        } else if (kind == "well") {
            tint = 0xffdc6b
            logoName = "WellLogo"
        } else if (kind == "empty") {
            // An empty tank gets the same fixed tint as oil but no logo and no visible-rails
            // change.
            tint = 0x46413a
        }
        if (logoName != null) {
            // The logo is added straight to the tank after all decals, at the shared tank logo
            // position, and is tagged "mirror".
            val logo = spriteTree.findDisplayObject(logoName) as DisplayObject
            logo.x = JsonErrorMapper.tankLogoPosition().getCoordinates()[0] * landscapeVectorScale
            logo.y = JsonErrorMapper.tankLogoPosition().getCoordinates()[1] * landscapeVectorScale
            if (kind == "oil") {
                logo.alpha = 0.15f
            }
            logo.data = "mirror"
            tank.addChild(logo)
        }
        // Uses whatever tint remains after the branches; for subtypes that set no tint, this is
        // the override or settings value, which can still be -1.
        var colorTransform = body.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, tint)
        body.applyColorTransform()
        colorTransform = rightPlate.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, tint)
        rightPlate.applyColorTransform()
        // Rails are tinted only when visible; among the branches here only "oil" sets them
        // visible, otherwise it depends on the sprite's initial state.
        if (rails.isVisible == true) {
            colorTransform = rails.requestColorTransform()
            ColorTransform.setMulColor(colorTransform, tint)
            rails.applyColorTransform()
        }
    }

    /**
     * Adds wood, poles and flat car in that child order; poles and flat car share one multiply
     * color, and the wood has its own.
     */
    private fun addWood() {
        paintTrolleyTop()
        var o = spriteTree.findDisplayObject("Wood") as DisplayObject
        o.x = JsonErrorMapper.woodPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.woodPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "wood"
        var colorTransform = o.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0xd99647)
        o.applyColorTransform()
        o = spriteTree.findDisplayObject("FlatCarPoles") as DisplayObject
        o.x = JsonErrorMapper.polesPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.polesPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "poles"
        colorTransform = o.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x785440)
        o.applyColorTransform()
        o = spriteTree.findDisplayObject("FlatCar") as DisplayObject
        o.x = JsonErrorMapper.flatCarPosition().getCoordinates()[0] * landscapeVectorScale
        o.y = JsonErrorMapper.flatCarPosition().getCoordinates()[1] * landscapeVectorScale
        container.addChild(o)
        o.name = "flatCar"
        colorTransform = o.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x785440)
        o.applyColorTransform()
    }

    /**
     * Requires the container to already hold a "trolley" child with a "top" child; the non-null
     * casts throw if either is missing. Used by every builder except addOpenContainer.
     */
    private fun paintTrolleyTop() {
        val trolley = container.getChildByNameOrNull("trolley") as DisplayObjectContainer
        val trolleyTop = trolley.getChildByNameOrNull("top") as DisplayObject
        val colorTransform = trolleyTop.requestColorTransform()
        ColorTransform.setMulColor(colorTransform, 0x5555555)
        trolleyTop.applyColorTransform()
    }

    /**
     * Returns "random" until a refresh3 resolves a type from settings, or whatever setState last
     * stored.
     */
    fun getState4(): String {
        return state3
    }

    /**
     * Builds the layers for the resolved type; with state3 "random" and no settings type, it
     * returns early, builds nothing and leaves state3 as "random".
     */
    fun refresh3() {
        var state = state3
        if (state == "random") {
            var s: String? = null
            val wagonSettings = settings
            if (wagonSettings != null) {
                s = wagonSettings.getType()
            }
            state = s ?: return
        }

        // An unknown type name runs no builder, but it is still stored in state3 below.
        when (state) {
            "container" -> addContainer()
            "openContainer" -> addOpenContainer()
            "barrels" -> addBarrels()
            "ntv" -> addNtvVan()
            "tank" -> addTank()
            "wood" -> addWood()
        }
        state3 = state
    }

    /**
     * Read only by addOpenContainer; null defers to the settings cargo type.
     */
    fun setCargoType(cargoType: String?) {
        this.cargoType = cargoType
    }

    /**
     * Takes effect on the next refresh3; the builders read settings only while they run.
     */
    fun setSettings(settings: WagonSettings?) {
        this.settings = settings
    }

    /**
     * Passing "random" makes the next refresh3 read the type from settings again.
     */
    fun setState(state: String) {
        state3 = state
    }

    /**
     * Settings for one wagon; a null string or a color of -1 means unset, except cargoType, which
     * starts as "empty".
     */
    class WagonSettings {
        private var type: String? = null
        private var subtype: String? = null
        private var color: Int = -1
        private var accentColor: Int = -1
        private var cargo: String? = null
        private var paint: String? = null
        private var cargoType: String? = "empty"

        fun getSubtype(): String? {
            return subtype
        }

        fun getCargo(): String? {
            return cargo
        }

        fun getAccentColor(): Int {
            return accentColor
        }

        fun getCargoType(): String? {
            return cargoType
        }

        fun getColor(): Int {
            return color
        }

        fun getPaint(): String? {
            return paint
        }

        fun getType(): String? {
            return type
        }

        /**
         * Fills gaps with random picks: type only when null, and ntv color only when -1, but the
         * container and some tank branches assign color even if setColor was called.
         */
        fun loadDefaults() {
            if (type == null) {
                type = JsonErrorMapper.wagonTypes().pick() as String?
            }
            if (type == "ntv" && color == -1) {
                color = RandomUtils.randomElement(JsonErrorMapper.ntvColors()) as Int
            }
            // Subtypes with their own palette pick from it; any other subtype, including "horizon"
            // and "green", uses the general container palette.
            if (type == "container") {
                if (subtype == null) {
                    subtype = JsonErrorMapper.containerSubtypes().pick() as String?
                }
                if (subtype == "chinese") {
                    color = JsonErrorMapper.chineseColors().pick() as Int
                } else if (subtype == "sunrise") {
                    color = JsonErrorMapper.sunriseColors().pick() as Int
                } else if (subtype == "colombos") {
                    color = JsonErrorMapper.colombosColors().pick() as Int
                } else if (subtype == "wheat") {
                    color = JsonErrorMapper.wheatColors().pick() as Int
                } else if (subtype == "bananas") {
                    color = JsonErrorMapper.bananasColors().pick() as Int
                } else {
                    color = RandomUtils.randomElement(JsonErrorMapper.containerColors()) as Int
                }
            }
            if (type == "openContainer") {
                // For open containers the cargo type is replaced by a random list element, even
                // when it was already set.
                cargoType = RandomUtils.randomElementOfList(JsonErrorMapper.openContainerCargoTypes()) as String?
            }
            if (type == "tank") {
                if (subtype == null) {
                    subtype = JsonErrorMapper.tankSubtypes().pick() as String?
                }
                if (subtype == "milk") {
                    color = JsonErrorMapper.milkColors().pick() as Int
                }
                if (subtype == "chem") {
                    color = JsonErrorMapper.chemColors().pick() as Int
                    cargo = JsonErrorMapper.chemCargos().pick() as String?
                }
                // Two draws: for example, 0.3 gives color 0xffffff and no accent; 0.6 gives
                // 0x46413a, and a second draw of 0.5 (< 0.7) adds accent 0xd77aa2.
                if (subtype == "oink") {
                    color = if (RandomSource.nextDouble() < 0.5) 0xffffff else 0x46413a
                    if (color == 0x46413a) {
                        if (RandomSource.nextDouble() < 0.7) {
                            accentColor = 0xd77aa2
                        }
                    }
                }
            }
        }

        fun setSubtype(subtype: String?) {
            this.subtype = subtype
        }

        fun setColor(color: Int) {
            this.color = color
        }

        fun setType(type: String?) {
            this.type = type
        }
    }

}
