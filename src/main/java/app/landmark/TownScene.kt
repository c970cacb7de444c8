/*
 * Assembles a town landscape: a parallax view with a horizon-adjusted projector, a group of scene
 * parts from mountains down to the street, seasonal street props, and wind and sound that follow
 * the play state. doInit builds everything and must run before doPlayChange, doDispose, takeShot
 * or trackEvent, because those read lateinit fields it assigns. takeShot stages a fixed
 * arrangement of vehicles, animals and people and then invokes its callback. trackEvent resets the
 * street and starts a moving population.
 */
package app.landmark

import americana.street.AmericanaStreetLife
import app.airplane.CloudLayer
import app.balloon.BalloonFiesta
import app.bike.ManBike
import app.cat.Cat
import app.cat.CatBody
import app.core.DirectionUtils
import app.core.Size
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import app.man.script.CreatureFactory
import app.man.script.Man
import app.man.script.PersonModel
import app.street.MotorbikeTraffic
import app.street.Street
import app.street.StreetLocation
import app.village.StreetScene
import dog.Dog
import landscape.newyear.NewyearTreePart
import landscape2.Landscape
import landscape2.LandscapePart
import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObjectContainer
import valrarex.LaneBounds
import valrarex.FordCrownSymbol
import valrarex.MustangSymbol
import valrarex.PobedaSymbol
import valrarex.SchoolBusSymbol
import valrarex.TaxiSymbol
import vehicle.HarleyVehicle
import wind.DynamicWindModel

class TownScene : Landscape() {
    /**
     * Assigned in doInit; takeShot and trackEvent place all their actors into it.
     */
    internal lateinit var streetLife: AmericanaStreetLife
    lateinit var balloonsPart: BalloonFiesta
    private lateinit var windModel: DynamicWindModel
    private lateinit var soundController: SoundController

    /**
     * Wind and sound are torn down before the base disposal; both fields are assigned only in
     * doInit, so disposing before init throws UninitializedPropertyAccessException.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        super.doDispose()
    }

    override fun doInit() {
        val view = LandscapeView3(this)
        // The projector values below are base numbers multiplied by this same density, so keep
        // them in step when changing it.
        view.setDensity(1.7916666f)
        view.setParallaxStep(40f, 20f)
        view.setParallaxOffset(1f)
        view.setParallaxScale(220f)
        scene = view

        val projector = HorizonAdjustedPart(view)
        // Each frustum value is its base number times the density, for example 1051 × 1.7916666 ≈
        // 1883.
        projector.setFrustum(1051 * 1.7916666f, 1097 * 1.7916666f, 1200 * 1.7916666f, 775 * 1.7916666f)
        projector.orthoScale = 760 * 1.7916666f
        projector.scale = 7.108871f
        projector.perspectiveEnabled = false
        view.projector = projector
        // Every scene part below is added to this group, which lives in the view's landscape
        // layer.
        val screen = PartGroup()
        screen.attachTo(this, 2)
        view.landscapeLayer.addChild2(screen)

        windModel = DynamicWindModel()
        windModel.setContext(context)
        // Wind runs only if the landscape is already playing; doPlayChange keeps it in step
        // afterwards.
        windModel.setRunning(isPlay)

        val range = MountainRange()
        screen.addChild2(range)

        val ozerki = OzerkiScene()
        ozerki.scale4 = 700f
        screen.addChild2(ozerki)

        val trees = TreesScene()
        trees.scale4 = 500f
        screen.addChild2(trees)

        screen.addChild2(WaterPumpScene())

        screen.addChild2(WaterTower())

        val clouds = CloudLayer()
        clouds.heightRange = Size(0f, 350f)
        clouds.distanceRange = Size(500f, 2500f)
        screen.addChild2(clouds)

        balloonsPart = BalloonFiesta("balloons", "trees")
        balloonsPart.size = Size(350f, 1200f)
        // The balloon target x is 365 multiplied by the view's scale factor.
        balloonsPart.setTargetX(view.scaleFactor * 365f)
        screen.addChild2(balloonsPart)

        // The second line of houses is the app.town2 TownScene type, stored in houseLine2, and it
        // holds its own ground part as a child.
        val line2 = app.town2.TownScene("secondLine")
        houseLine2 = line2
        line2.scale4 = 275f
        screen.addChild2(line2)

        val ground2 = GroundPart("ground2", 250f, 280f)
        ground2.useSnow = true
        line2.addChild2(ground2)

        // Unlike ground2, this ground part goes straight into the screen group at scale4 220.
        val ground1 = GroundPart("ground1", 150f, 250f)
        ground1.useSnow = true
        ground1.scale4 = 220f
        screen.addChild2(ground1)

        val streetLife = AmericanaStreetLife("streetLife")
        streetLife.scale4 = 220f
        screen.addChild2(streetLife)
        this.streetLife = streetLife
        // houseLine1 is built on the street life's second collision shape, which must be a Street
        // or the cast throws ClassCastException.
        houseLine1 = StreetScene(streetLife, streetLife.collisionShapes[1] as Street)
        streetLife.addChild2(houseLine1)

        val birds = CrowFlock(300f, "birds", "secondLine").apply {
        	scale4 = Float.NaN
        }
        birds.birdType = "crow"

        screen.addChild2(birds)
        birds.xOffset = 150f
        // part is a var so that the optional egg hunt part below can reuse it.
        var part: LandscapePart = NewyearTreePart(220f, "newyearTree", "shadow")
        part.positionX = 578f
        part.positionY = 1135f
        // pseudoZMeters is the projector scale times the depth: 7.108871 × 220 ≈ 1563.95 here, and
        // 7.108871 × 244 ≈ 1734.56 for the snowman.
        part.pseudoZMeters = projector.scale * 220f
        streetLife.addChild2(part)

        val snowman = Snowman("snowman", "shadow")
        // The snowman is drawn at 0.6 of the view's scale factor and receives depth 244 both as
        // pseudoZMeters and through setPseudoZ.
        snowman.spriteScale = view.scaleFactor * 0.6f
        snowman.positionX = 450f
        snowman.positionY = 1130f
        snowman.pseudoZMeters = projector.scale * 244f
        snowman.setPseudoZ(244f)
        streetLife.addChild2(snowman)
        streetLife.addChild2(AmericanaTrees())

        // The egg hunt flag is checked only here, while doInit runs.
        if (context.eggHunt.isEnabled) {
            part = EggHuntPart()
            screen.addChild2(part)
        }

        // Sound is created after windModel exists because the wind sound is driven by it; setPlay
        // precedes start, so the play state is set before the first update.
        soundController = SoundController(context, windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    /**
     * Forwards the play flag to wind and sound; both fields are lateinit, so this needs doInit to
     * have run.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setRunning(play)
        soundController.setPlay(play)
    }

    internal lateinit var houseLine1: StreetScene

    // Stages a fixed street scene with vehicles and people, then runs the callback.
    override fun takeShot(shotId: String, callback: Runnable) {
        // Existing actors are disposed first, so the shot holds only the fresh population of 15
        // plus the staged actors below.
        streetLife.disposeActors()
        val menController = streetLife.menController
        menController.populate(15)
        val scaleFactor = scene.scaleFactor
        // streets[0] must be a LaneBounds with non-null lanes, or checkNotNull throws
        // IllegalStateException; the vehicles use gates 0 and 1, so at least two lanes are needed.
        val bounds = streetLife.streets[0] as LaneBounds
        val gates = checkNotNull(bounds.lanes)

        // bus -----------------------------------------------
        val bus = SchoolBusSymbol(streetLife)
        // Positions are base values times the scale factor, such as 180 × scaleFactor for the bus;
        // no vehicle here has start called, unlike in trackEvent.
        bus.applyLocation(StreetLocation().apply {
            gate = gates[1]
            x = 180 * scaleFactor
        })

        // pobeda -------------------------------------------
        val pobeda = PobedaSymbol(streetLife)
        pobeda.colorIndex = 0x577BA3
        pobeda.applyLocation(StreetLocation().apply {
            gate = gates[0]
            x = 520 * scaleFactor
        })

        // crown --------------------------------------------
        val crown = FordCrownSymbol(streetLife)
        crown.police = true
        crown.applyLocation(StreetLocation().apply {
            gate = gates[0]
            x = 900 * scaleFactor
        })
        // Only the police car gets the renderer's frame timer and is put in play in this shot.
        crown.ticker = context.renderer.frameTimer
        crown.isPlay = true
        crown.setLightsOn(true)

        // taxi -------------------------------------------
        val taxi = TaxiSymbol(streetLife)
        taxi.lightsOn = false
        taxi.colorIndex = 0xD1789B
        taxi.applyLocation(StreetLocation().apply {
            gate = gates[1]
            x = 1090 * scaleFactor
        })

        // mustang ------------------------------------------
        val mustang = MustangSymbol(streetLife)
        mustang.colorIndex = 0x65A357
        mustang.applyLocation(StreetLocation().apply {
            gate = gates[0]
            x = 825 * scaleFactor
        })

        // cat -------------------------------------------
        val street1 = streetLife.streets[1] as Street
        // The cat walks in direction 1 at half the scale factor, at x = 800 scaled and at the z1
        // depth of streets[1].
        val cat = CreatureFactory.create(streetLife.creatureContext, "cat") as Cat
        cat.speedFactor = 0.5f * scaleFactor
        cat.direction = 1
        cat.body2.setPalette(CatBody.paletteIndex4)
        cat.body2.getArmature("Profile")
        cat.worldX = 800 * scaleFactor
        cat.worldZ = street1.z1 - 0 * scaleFactor
        streetLife.addActor(cat)

        // man -------------------------------------------
        val man = menController.manFactory.createFromName("gentleman")
        val manBody = man.getManBody()
        man.enabled = true
        man.resetMovement()
        val stop = StreetLocation()
        stop.road = streetLife.streets[1] as Street
        stop.x = 380 * scaleFactor
        stop.z = stop.road!!.z1 - 0 * scaleFactor
        stop.direction = 2
        man.setStop(stop)
        // checkNotNull throws IllegalStateException if the man's body has no armature.
        val armature = checkNotNull(manBody.getArmatureOrNull())
        val animator = armature.animator
        animator.playOnce("default")
        animator.advanceTime(800)

        // dog -------------------------------------------
        val dog = CreatureFactory.create(streetLife.creatureContext, "dog") as Dog
        val dogBody = dog.dogBody
        dogBody.colorIndex = 0
        dog.resolveDogColor()
        dogBody.getArmature("Profile")
        dog.speedFactor = 0.35f * scaleFactor
        // The dog stands 20 along x on the side given by the sign of the man's direction, and
        // copies his z, direction and base scale so the two appear together.
        val x = man.worldX + DirectionUtils.sign(man.direction) * 20f
        dog.worldX = x
        dog.worldZ = man.worldZ
        dog.direction = man.direction
        dog.baseScale = man.baseScale
        streetLife.addActor(dog)

        // man on a harley
        val bike = HarleyVehicle(streetLife)
        bike.ensureSizeSet()

        // The Harley driver is a non-interactive gentleman with no projector, placed at the bike's
        // z, who plays the harley_driver sit animation once.
        val driver = CreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        driver.isInteractive = false
        driver.canRing = false
        driver.projector = null
        driver.worldZ = bike.worldZ
        driver.slotIndex = PersonModel.WEIGHT_SHY
        driver.resetMovement()
        val sit = checkNotNull(driver.body.findArmature("Sit"))
        val armatureAnimator = sit.animator
        armatureAnimator.playOnce("harley_driver")
        // The right shoulder, forearm, thigh and leg bones of the Sit armature are hidden.
        sit.requireBone("ShoulderRight").isVisible = false
        sit.requireBone("ForearmRight").isVisible = false
        sit.requireBone("ThighRight").isVisible = false
        sit.requireBone("LegRight").isVisible = false
        // The driver is attached before the bike is placed in lane 1 at x = 680 scaled.
        bike.setDriver(driver)
        bike.applyLocation(StreetLocation().apply {
            gate = gates[1]
            this.x = 680 * scaleFactor
        })

        // cycle ------------------------------------------------
        val rider = CreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        rider.speedFactor = 0.35f * scaleFactor
        rider.canRing = false
        rider.resetMovement()
        rider.direction = 1
        // The BikeSymbol template must exist in the actors sprite tree and be a
        // DisplayObjectContainer, or the cast fails.
        val template = streetLife.actorsSpriteTree.findDisplayObject("BikeSymbol") as DisplayObjectContainer
        val manBike = ManBike(streetLife.actorsSpriteTree, streetLife.requiredContext, rider, template)
        manBike.attachToMan()
        val location = StreetLocation().apply {
            road = streetLife.streets[4] as Street
            this.x = 590 * scaleFactor
            z = road!!.z1 - 0 * scaleFactor
        }
        // location is used only for its x and z, which are copied onto the rider after the rider
        // has been added.
        streetLife.addActor(rider)
        rider.worldZ = location.z
        rider.worldX = location.x

        // chairs ---------------------------------------------
        val controller = streetLife.menController
        // Two people are seated on the first two chairs, so chairsArray needs at least two
        // entries; the callback then runs synchronously once everything is placed.
        val source = checkNotNull(streetLife.ambientSource)
        val chairs = source.chairsArray
        controller.placeOn(chairs[0])
        controller.placeOn(chairs[1])
        callback.run()
    }

    /**
     * Resets the street, then places and starts a set of moving vehicles and a vespa, spawns
     * bikers, dogs and cats, and seats two people.
     */
    override fun trackEvent(trackId: String) {
        // Actors and landscape particles are cleared before a smaller population of 10 is
        // created.
        streetLife.disposeActors()
        streetLife.menController.populate(10)
        checkNotNull(streetLife.landscapeParticles).clearParticles()
        // The scene scale factor scales both positions and speeds below.
        val width = scene.scaleFactor
        val bounds = streetLife.streets[0] as LaneBounds
        val gates = checkNotNull(bounds.lanes)

        // school bus ----------------------------------------------------------
        val bus = SchoolBusSymbol(streetLife)
        val location1 = StreetLocation()
        location1.gate = gates[1]
        // The bus starts at a negative x, -100 × width, before the origin of its lane.
        location1.x = -100 * width
        bus.applyLocation(location1)
        bus.start()

        // taxi --------------------------------------------------------------
        val taxi = TaxiSymbol(streetLife)
        val location2 = StreetLocation()
        location2.gate = gates[1]
        location2.x = 890 * width
        taxi.lightsOn = false
        taxi.colorIndex = 0xD1789B
        taxi.applyLocation(location2)
        taxi.start()

        // pobeda ----------------------------------
        val pobeda = PobedaSymbol(streetLife)
        val location3 = StreetLocation()
        location3.gate = gates[0]
        location3.x = 750 * width
        pobeda.colorIndex = 0x577BA3
        pobeda.applyLocation(location3)
        pobeda.start()

        // crown ------------------------------------------------------------
        val crown = FordCrownSymbol(streetLife)
        val location4 = StreetLocation()
        location4.gate = gates[0]
        location4.x = 1490 * width
        crown.police = true
        crown.setLightsOn(true)
        crown.applyLocation(location4)
        crown.ticker = context.renderer.frameTimer
        // Speed is 200 × width / 1000; with width 2 that gives 0.4. Both mustangs use the same
        // value.
        crown.speed = 200 * width / 1000f
        crown.start()

        // mustang --------------------------------------------------------------
        val mustang1 = MustangSymbol(streetLife)
        val location5 = StreetLocation()
        location5.gate = gates[0]
        location5.x = 800 * width
        mustang1.colorIndex = 0x65A357
        mustang1.speed = 200 * width / 1000f
        mustang1.applyLocation(location5)
        mustang1.start()

        // mustang ---------------------------------------------------------------
        val mustang2 = MustangSymbol(streetLife)
        val location6 = StreetLocation()
        location6.gate = gates[1]
        location6.x = 100 * width
        mustang2.colorIndex = 0x786852
        mustang2.speed = 200 * width / 1000f
        mustang2.applyLocation(location6)
        mustang2.start()

        // vespa ------------------------------------------------------------------------
        val motorbikeTraffic = checkNotNull(streetLife.motorbikeTraffic)
        val vespa = motorbikeTraffic.createScene(MotorbikeTraffic.VESPA_INDEX)
        val location7 = StreetLocation()
        location7.gate = gates[1]
        location7.x = 80 * width
        // The vespa's 350 × width / 1000 makes it faster than the cars at 200.
        vespa.speed = width * 350 / 1000f
        vespa.applyLocation(location7)
        vespa.start()

        // man
        val controller = streetLife.menController

        // cycle ------------------------------
        val bikeManSpawner = checkNotNull(streetLife.bikeManSpawner)
        // Each spawner spawns two actors.
        bikeManSpawner.spawn(false)
        bikeManSpawner.spawn(false)

        // dogs ---------------------------------------------------
        val dogSpawner = checkNotNull(streetLife.dogSpawner)
        // As with the bike spawner, the dog and cat spawners must exist, or checkNotNull throws
        // IllegalStateException.
        dogSpawner.spawn(false)
        dogSpawner.spawn(false)

        // cats ----------------------------------------------------------
        val catSpawner = checkNotNull(streetLife.catSpawner)
        catSpawner.spawn(false)
        catSpawner.spawn(false)

        // As in takeShot, two people are seated on the first two chairs, which need at least two
        // entries.
        val source = checkNotNull(streetLife.ambientSource)
        val chairs = source.chairsArray
        controller.placeOn(chairs[0])
        controller.placeOn(chairs[1])
    }

    /**
     * Assigned in doInit to the second line of houses.
     */
    lateinit var houseLine2: app.town2.TownScene

    companion object
}
