/*
 * Builds the town landscape and stages fixed street layouts on it. doInit creates a LandscapeView3
 * with fixed density and parallax and an orthographic Projection2, then fills a root PartGroup
 * with ground, skyline, house rows, street life, lanterns, birds, clouds, holiday parts and
 * balloons. The wind model and the chimes follow the play state through doPlayChange and are
 * released in doDispose. trackEvent and takeShot clear the street actors and place set vehicles
 * and characters. takeShot reports through its callback, and for shot "6" it first adds
 * lightning-box sprites through runWhenReady, which sets decorationsAdded for onExit to clear.
 */
package app.scene2

import app.airplane.CloudLayer
import app.balloon.BalloonFiesta
import app.cat.Cat
import app.cat.CatBody
import app.chimes.LandscapeChimes
import app.core.DirectionUtils
import app.core.Size
import walk.SegmentWalk as StreetWalkScript
import app.flags.AppBuildInfo
import app.landscape.widgets.CrowFlock
import app.landscape.widgets.GroundPart
import app.landscape.widgets.PartGroup
import app.landscape.widgets.Snowman
import app.lantern.Lanterns
import app.man.script.CreatureFactory
import app.seasonal.LampSource
import app.street.StreetLocation
import app.street.Street
import app.time.Timer
import app.town.TownScene as StreetLife
import dog.Dog
import landscape.newyear.NewyearTreePart
import landscape2.Landscape
import landscape2.LandscapeView3
import gl.particles.Projection2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.task.TaskEvent
import secondline.SecondLineRow
import valrarex.BusSymbol
import valrarex.LaneBounds
import valrarex.LorrySymbol
import valrarex.TaxiSymbol
import valrarex.WvBugSymbol
import town.houses.FirstLineStreet
import wind.DynamicWindModel

class TownScene : Landscape() {
    /**
     * Set only by the winter scene's burst timer and cleared when the timer fires, when the walker
     * exits, or on dispose.
     */
    private var pendingTimer: Timer? = null
    /**
     * These lateinit parts are assigned in doInit; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var windModel: DynamicWindModel
    lateinit var streetLife: StreetLife
    lateinit var houseLine1: FirstLineStreet
    lateinit var houseLine2: SecondLineRow
    lateinit var balloonsPart: BalloonFiesta
    private lateinit var soundController: LandscapeChimes
    /**
     * Set once addDecorations has placed its sprites; it stops a second pair being added and tells
     * onExit whether to clear the lightning box.
     */
    private var decorationsAdded = false

    /**
     * Spring street: ten men max, fixed vehicles, two each from the cat, dog and bike-man
     * spawners, and two men seated at the cafe. checkNotNull throws if a spawner or the cafe
     * manager is absent.
     */
    private fun setupSpringScene() {
        // Clearing first makes the staged layout replace the current actors instead of adding to
        // them.
        streetLife.disposeActors()
        streetLife.menController.setMenLimit(10)
        // The cast gives access to lanes; lanes!! throws if the street has none.
        val street = streetLife.streets[0] as LaneBounds
        val scale = scene.scaleFactor
        val wvLocation = StreetLocation()
        wvLocation.gate = street.lanes!![1]
        // Positions are scaled, so with a scaleFactor of 2 the WV sits at x 980.
        wvLocation.x = 490 * scale
        val wv = WvBugSymbol(streetLife)
        wv.colorIndex = 0x7ACADE
        wv.applyLocation(wvLocation)
        wv.start()
        // One StreetLocation serves the taxi at 740*scale and is then moved to 220*scale for the
        // lorry.
        val place = StreetLocation()
        place.gate = street.lanes!![0]
        place.x = 740 * scale
        val taxi = TaxiSymbol(streetLife)
        taxi.lightsOn = true
        taxi.applyLocation(place)
        taxi.start()
        place.x = 220 * scale
        place.gate = street.lanes!![0]
        val lorry = LorrySymbol(streetLife)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.createDecoration()
        lorry.applyLocation(place)
        lorry.start()
        val busStreet = streetLife.streets[4] as LaneBounds
        val busLocation = StreetLocation()
        busLocation.gate = busStreet.lanes!![0]
        // This x is not multiplied by scale, unlike the other positions.
        busLocation.x = 800f
        val bus = BusSymbol(streetLife)
        // The bus starts at its own stop point.
        bus.setStopPoint(busLocation)
        bus.applyLocation(busLocation)
        bus.start()
        val spawner = streetLife.menController
        val cats = checkNotNull(streetLife.catSpawner)
        cats.spawn(false)
        cats.spawn(false)
        val dogs = checkNotNull(streetLife.dogSpawner)
        dogs.spawn(false)
        dogs.spawn(false)
        val bikeMen = checkNotNull(streetLife.bikeManSpawner)
        bikeMen.spawn(false)
        bikeMen.spawn(false)
        // The cafe needs at least two chairs, or indexing them throws.
        val chairs = checkNotNull(streetLife.ambientSource).chairsArray
        spawner.placeOn(chairs[0])
        spawner.placeOn(chairs[1])
    }

    /**
     * Winter street: night lights on, one scripted walker that bursts after 2.5 s, fixed vehicles,
     * two bike men and two seated men.
     */
    private fun setupWinterScene() {
        streetLife.disposeActors()
        streetLife.menController.setMenLimit(10)
        // The night-lights controller is enabled and then used as the factory for the scripted
        // walker.
        checkNotNull(streetLife.menController.nightLights).setEnabled(true)
        val characters = checkNotNull(streetLife.menController.nightLights)
        val route = StreetLocation()
        // streetIndexes[0] picks the street. The cast is needed because route.road takes a
        // Street.
        val road = streetLife.streets[streetLife.manStreetIndices[0].toInt()] as Street
        route.road = road
        val scale = scene.scaleFactor
        val routeX = 430 * scale
        route.x = routeX
        // Because the offset is zero, route.z equals road.z1 and the lorry below sits at x 0.
        val offset = 0 * scale
        route.z = road.z1 - offset
        route.direction = 2
        val man = characters.createCharacter(0)
        // For example, a speedFactor of 2 gives a speed of about 0.154. The base speed and the
        // current speed both take this value.
        val speed = man.speedFactor * 0.07714286f
        man.baseSpeed = speed
        man.speed = speed
        man.setStop(route)
        man.runScript(StreetWalkScript(man, road))
        val timer = Timer(2500)
        timer.start()
        timer.event.addListener(object : ObjectEventListener<Timer> {
            override fun onEvent(value: Timer) {
                man.burst()
                // The listener removes itself and clears pendingTimer, so later exit or dispose
                // handling finds no timer left to stop.
                timer.event.removeListener(this)
                pendingTimer = null
            }
        })
        pendingTimer = timer
        man.onExit.addListener(object : ObjectEventListener<Actor> {
            override fun onEvent(value: Actor) {
                man.onExit.removeListener(this)
                // If the walker exits before 2.5 s, the timer is stopped so that burst is not
                // called on a man who has left.
                pendingTimer?.let {
                    it.stop()
                    pendingTimer = null
                }
            }
        })
        // In winter the taxi goes to 1540*scale on lane 0, the lorry to x 0 on lane 1, and the bus
        // to the walker's x on lane 0 with no stop point set.
        val street = streetLife.streets[0] as LaneBounds
        val place = StreetLocation()
        val lanes = checkNotNull(street.lanes)
        place.gate = lanes[0]
        place.x = 1540 * scale
        val taxi = TaxiSymbol(streetLife)
        taxi.applyLocation(place)
        taxi.start()
        place.x = offset
        place.gate = lanes[1]
        val lorry = LorrySymbol(streetLife)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.createDecoration()
        lorry.applyLocation(place)
        lorry.start()
        val busLocation = StreetLocation()
        busLocation.gate = lanes[0]
        busLocation.x = routeX
        val bus = BusSymbol(streetLife)
        bus.applyLocation(busLocation)
        bus.start()
        val bikeMen = checkNotNull(streetLife.bikeManSpawner)
        bikeMen.spawn(false)
        bikeMen.spawn(false)
        val spawner = streetLife.menController
        val chairs = checkNotNull(streetLife.ambientSource).chairsArray
        spawner.placeOn(chairs[0])
        spawner.placeOn(chairs[1])
    }

    /**
     * Runs [runnable] once the lightning box textures are available, adding the decorations first.
     */
    private fun runWhenReady(runnable: Runnable) {
        val layer = scene.hudLayer.getSky().lightningBox
        // If the atlas is loaded, the decorations and the runnable run synchronously. Otherwise
        // both wait for the texture task to finish, and the listener detaches itself so they run
        // once.
        if (layer.isAtlasLoaded()) {
            addDecorations()
            runnable.run()
            return
        }
        val task = layer.loadTexture()
        task.onFinishSignal.addListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                task.onFinishSignal.removeListener(this)
                addDecorations()
                runnable.run()
            }

        })
    }

    override fun doDispose() {
        // Wind, sound and the pending burst timer are stopped before the base class disposes the
        // rest.
        windModel.dispose()
        soundController.dispose()
        pendingTimer?.stop()
        pendingTimer = null
        super.doDispose()
    }

    override fun doInit() {
        val result = LandscapeView3(this)
        // The same density multiplies the frustum values and orthoScale below, so for example 1061
        // becomes about 1901.0 and orthoScale about 1361.7.
        result.setDensity(1.7917134f)
        result.setParallaxStep(40f, 10f)
        result.setParallaxOffset(1f)
        result.setParallaxScale(400f)
        scene = result
        val projector = Projection2()
        projector.setFrustum(1061 * 1.7917134f, 1150 * 1.7917134f, 1179 * 1.7917134f, 775 * 1.7917134f)
        projector.scale = 7.1090565f
        projector.orthoScale = 760 * 1.7917134f
        projector.perspectiveEnabled = false
        result.projector = projector
        val root = PartGroup()
        root.attach(this, 2)
        result.landscapeLayer.addChild(root)
        windModel = DynamicWindModel()
        windModel.setContext(context)
        // The wind runs only while playing; doPlayChange keeps it in step afterwards.
        windModel.setRunning(isPlay)
        root.addChild(GroundPart("ground", 100f, 500f).apply {
            pseudoZ = 5000f
            useSnow = true
            scale4 = 400f
        })
        root.addChild(OzerkiScene("ozerki"))
        root.addChild(LightsLayer("tv_tower"))
        root.addChild(LightsLayer("cell_tower"))
        houseLine2 = SecondLineRow()
        houseLine2.scale4 = 550f
        root.addChild(houseLine2)

        // Street-level layers are children of streetLife, while ground, skyline, birds, clouds and
        // balloons hang directly under root.
        streetLife = StreetLife("streetLife").apply {
            scale4 = 400f
        }
        root.addChild(streetLife)
        houseLine1 = FirstLineStreet()
        streetLife.addChild(houseLine1)
        streetLife.addChild(ForestLayer())
        // Must follow houseLine1's creation because the cafe layer takes its house3.
        streetLife.addChild(HouseColorLayer("cafe", houseLine1.house3))
        streetLife.addChild(SweeperLayer("monument"))
        streetLife.addChild(PosterLayer("booth"))

        streetLife.addChild(Lanterns(0, 6, 225f, windModel).apply {
            // Lantern 2 of the group carries egg 7 of the egg hunt.
            getLantern(2).egg = this@TownScene.context.eggHunt.getEgg(7)
        })

        val birds = CrowFlock(300f, "birds", "secondLine").apply {
            scale4 = Float.NaN
            birdName = "crow"
        }
        root.addChild(birds)
        birds.setXOffset(150f)

        root.addChild(CloudLayer().apply {
            heightRange = Size(260f, 610f)
            distanceRange = Size(500f, 2500f)
        })
        streetLife.addChild(GarlandLayer())
        streetLife.addChild(NewyearTreePart(269f, "newyearTree", "first_line_house_7").apply {
            positionX = 578f
            positionY = 1085f
        })
        streetLife.addChild(Snowman("snowman", "booth").apply {
            positionX = 605f
            positionY = 1160f
            pseudoZ = 206f
            spriteScale = result.scaleFactor*0.6f
        })
        // The balloon part adds itself to root inside apply.
        balloonsPart = BalloonFiesta("balloons", "ground").apply {
            size = Size(350f, 1200f)
            setTargetX(result.scaleFactor * 682f)
            root.addChild(this)
        }
        streetLife.addChild(HolidayLayer())

        if (context.eggHunt.isEnabled) {
            // The egg layer exists only when the egg hunt is enabled at init time.
            root.addChild(EggHuntLayer())

        }
        // The chimes share the wind model, and their sound is on only while playing.
        soundController = LandscapeChimes(context, windModel)
        soundController.isSoundEnabled = isPlay
        soundController.start()
    }

    override fun doPlayChange(value: Boolean) {
        windModel.setRunning(value)
        soundController.isSoundEnabled = value
    }

    override fun takeShot(shotId: String, callback: Runnable) {
        val streetLife = streetLife
        streetLife.disposeActors()
        streetLife.menController.setMenLimit(10)
        // When this is true, the shot shows the night walker and leaves out the WV, the bus, the
        // gentleman and the dog. It holds for every shot id when LampSource.forceVisible is set,
        // and otherwise only for shot "12".
        val lampsSource = LampSource.forceVisible || shotId == "12"
        if (lampsSource) {
            val characters = checkNotNull(streetLife.menController.nightLights)
            val man = characters.createCharacter(0)
            val road = streetLife.streets[streetLife.manStreetIndices[0].toInt()] as Street
            val route = StreetLocation()
            route.road = road
            // Shot "0" reaches this line only when forceVisible is set. It places the walker at
            // 515*scale and advances its pose by 400; other shots use 525*scale and 800.
            route.x = (if (shotId == "0") 515 else 525) * scene.scaleFactor
            route.z = road.z1
            man.setStop(route)
            val mc = checkNotNull(man.body.getArmatureOrNull()).animator
            // playOnce followed by advanceTime poses the armature at a fixed point of its
            // animation for a still image.
            mc.playOnce("default")
            mc.advanceTime((if (shotId == "0") 400 else 800).toLong())
        }
        val line0 = streetLife.streets[0] as LaneBounds
        val scale = scene.scaleFactor
        var place: StreetLocation?
        val v = checkNotNull(line0.lanes)
        // Unlike the track setups, no vehicle here has start() called after applyLocation.
        if (!lampsSource) {
            place = StreetLocation()
            place.gate = v[1]
            place.x = 490 * scale
            val wv = WvBugSymbol(streetLife)
            wv.colorIndex = 0x7ACADE
            wv.applyLocation(place)
        }
        place = StreetLocation()
        place.gate = v[0]
        place.x = 740 * scale
        val taxi = TaxiSymbol(streetLife)
        taxi.lightsOn = true
        taxi.applyLocation(place)
        place.x = 220 * scale
        place.gate = v[0]
        val lorry = LorrySymbol(streetLife)
        lorry.setDecoration(LorrySymbol.breadKey, null)
        lorry.createDecoration()
        lorry.applyLocation(place)
        place = StreetLocation()
        place.gate = v[0]
        if (!lampsSource) {
            place = StreetLocation()
            place.gate = v[0]
            place.x = 430 * scale
            val bus = BusSymbol(streetLife)
            bus.applyLocation(place)
        }
        // The cat appears in every shot: on street 1 at x 350*scale, and with a scaleFactor of 2
        // its z is road.z1 - 20.
        val cat = CreatureFactory.create(streetLife.creatureContext, "cat") as Cat
        cat.speedFactor = 0.5f * scale
        cat.direction = 1
        val road = streetLife.streets[1] as Street
        val catBody = cat.body2
        catBody.setPalette(CatBody.paletteIndex1)
        catBody.getArmature("Profile")
        cat.worldX = 350*scale
        cat.worldZ = road.z1 - 10*scale
        streetLife.addActor(cat)

        val spawner = streetLife.menController
        if (!lampsSource) {
            val man = spawner.manFactory.createFromName("gentleman")
            val manBody = man.getManBody()
            man.enabled = true
            man.resetMovement()
            place = StreetLocation()
            val road = streetLife.streets[2] as Street
            place!!.road = road
            place.x = 530 * scale
            place.z = road.z1 - 0 * scale
            place.direction = 2
            man.setStop(place)
            val mc = checkNotNull(manBody.getArmatureOrNull()).animator
            mc.playOnce("default")
            mc.advanceTime(800L)

            val dog = CreatureFactory.create(streetLife.creatureContext, "dog") as Dog
            val dogBody = dog.dogBody
            dogBody.colorIndex = 0
            dog.resolveDogColor()
            dogBody.getArmature("Profile")
            dog.speedFactor = 0.35F * scale
            // The dog trails or leads by 20*scale in the man's direction: with a scaleFactor of 2
            // and a sign of +1 it stands at man.worldX + 40. It copies his z, direction and base
            // scale.
            dog.worldX = man.worldX + 20 * scale * DirectionUtils.directionSign(man.direction)
            dog.worldZ = man.worldZ
            dog.direction = man.direction
            dog.baseScale = man.baseScale
            streetLife.addActor(dog)
        }

        // Two seated men appear in every shot.
        val chairs = checkNotNull(streetLife.ambientSource).chairsArray
        spawner.placeOn(chairs[0])
        spawner.placeOn(chairs[1])


        // Only shot "6" adds the lightning sprites. runWhenReady runs callback once they are in
        // place.
        if (shotId == "6") {
            runWhenReady(callback)
        } else {
            callback.run()
        }
    }

    override fun trackEvent(trackId: String) {
        // Only "winter" and "spring" stage a scene; other ids are ignored.
        if (trackId == "winter") {
            setupWinterScene()
        } else if (trackId == "spring") {
            setupSpringScene()
        }
    }

    override fun onExit() {
        // The lightning box is cleared only if addDecorations placed sprites there.
        if (decorationsAdded) {
            removeDecorations()
        }
        super.onExit()
    }

    private fun addDecorations() {
        // Guards against a second pair when runWhenReady runs again.
        if (decorationsAdded) return
        val sky = scene.hudLayer.getSky()
        val layer = sky.lightningBox
        val sun = layer.createLighteningSprite(5)
        layer.addChild(sun)
        val scaleFactor = scene.scaleFactor
        // The sprite's centre sits 180*scale left of the sky's centre. For example, a sky width of
        // 1000, a scale of 1 and a body width of 100 give x = 270.
        sun.x = 0.5f*sky.width - 180 * scaleFactor - 0.5f*sun.body.width
        var sunY = -40 * scaleFactor
        // Larger screens move the sprites further up
        if (AppBuildInfo.isLargeTablet()) {
            sunY -= 250 * scaleFactor
        } else if (AppBuildInfo.isTablet) {
            sunY -= 180 * scaleFactor
        }
        sun.y = sunY
        val s2 = layer.createLighteningSprite(2)
        layer.addChild(s2)
        s2.x = 0.5f*sky.width -120f * scaleFactor - 0.5f*s2.body.width
        // The second sprite starts 80*scale lower than the sun, ending at 40, -140 or -210 times
        // scale by device.
        var s2Y = 40 * scaleFactor
        if (AppBuildInfo.isLargeTablet()) {
            s2Y -= 250 * scaleFactor
        } else if (AppBuildInfo.isTablet) {
            s2Y -= 180 * scaleFactor
        }
        s2.y = s2Y
        decorationsAdded = true
    }

    private fun removeDecorations() {
        // Clears every child of the lightning box, not only the two sprites added here.
        scene.hudLayer.getSky().lightningBox.removeChildren()
    }

    companion object
}
