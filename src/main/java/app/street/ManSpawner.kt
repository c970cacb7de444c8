/*
 * Spawns pedestrian Man actors on the street and routes them, sizing the crowd from the hour's
 * light level, notable dates, night and weather. start() first fills benches, chair spots and
 * stops, then tops up wandering men to a target count. After that, pacing moves to a
 * RandomDelayTimer: its finished event routes one more man and recomputes the target, which forms
 * a loop until stop() removes the listener and cancels the delay. Starts and finishes come from
 * weighted random draws over streets, avenues, gates, disposables and benches, joined by
 * StreetRouter. The men list feeds its size back to that timer and to the landscape lights.
 */
package app.street

import app.man.script.Man
import app.man.script.ManFactory
import app.man.script.ManRouteScript
import app.man.script.StreetRouter
import app.man.script.TramPassengerTask
import app.random.RandomUtils
import app.telemetry.CrashReporting
import app.time.Ticker
import cafe.CafeChairLocation
import kotlin.math.floor
import kotlin.math.max
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import app.core.Log2
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import seating.Bench
import seating.SitAction
import seating.SitScript
import app.config.flags.StopWalkScript

open class ManSpawner(val streetLife: StreetLife) {
    /**
     * Created lazily the first time night is seen. Only this class assigns it.
     */
    var nightLights: SantaManager? = null
        private set
    private var isDisposed = false
    val lightLevel: LightLevel
    /**
     * Base crowd size before light scaling. It can be changed through setMenLimit.
     */
    private var maxMen = 25
    private val men: ArrayList<Man>
    private val timer: Ticker
    val pathFinder: StreetRouter
    private val crowdController: RandomDelayTimer
    /**
     * Timer time when the next chair walker is due. At -1, a walker is already due on the first
     * check if scheduleNextUpdate has not run.
     */
    private var nextUpdateTime = -1f
    /**
     * Removes itself first so a repeated exit event does nothing more. It detaches the man from
     * streetLife only if he is still parented there, then disposes him.
     */
    private val manExitListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent) {
            val man = event.actor as Man
            man.onExit.remove(this)
            if (streetLife.verifyActorParent(man)) {
                streetLife.removeActor(man)
            }
            man.dispose()
        }
    }

    /**
     * Type 6 man marked as waiting and unselectable. No exit listener and no script are attached
     * here.
     */
    private fun spawnWalker(): Man {
        val man = manFactory.createByType(6)
        man.isWaiting = true
        man.isSelectable = false
        man.resetMovement()
        return man
    }

    fun placeOn(chair: CafeChairLocation?) {
        val man = spawnWalker()
        man.setStop(chair)
    }

    /**
     * Draws a uniform index into manStreetIndices and looks that id up in streets.
     */
    fun randomiseStreet(): Street {
        val roadIndex = (streetLife.manStreetIndices.size * RandomSource.nextFloat()).toInt()
        val roadId = streetLife.manStreetIndices.get(roadIndex)
        return streetLife.streets.get(roadId) as Street
    }

    /**
     * Only a StreetDoor spawn location starts a TramPassengerTask, on a random side 1 or 2, driven
     * by the frame timer and removed when done. For any other location, the created man gets no
     * task here.
     */
    fun spawnTramPassenger() {
        val man = createManOfType(1)
        val spawnLocations = streetLife.spawnLocations
        val roadObject = spawnLocations[(spawnLocations.size * RandomSource.nextFloat()).toInt()]
        val busStop = roadObject as? StreetDoor
        if (busStop != null) {
            val side = if (RandomSource.nextFloat() < 0.5) 1 else 2
            val walkTween = TramPassengerTask(man, busStop, side)
            walkTween.setAutoRemove(true)
            walkTween.ticker = streetLife.context.renderer.frameTimer
            walkTween.start()
        }
    }

    /**
     * Position comes from the street's own getX and getZ. Only the direction is random.
     */
    fun randomiseStreetLocation(street: Street?): StreetLocation {
        var actualStreet =street ?: randomiseStreet()
        val roadLocation = StreetLocation()
        roadLocation.road = actualStreet
        roadLocation.x = actualStreet.getX()
        roadLocation.z = actualStreet.getZ()
        roadLocation.direction = if (RandomSource.nextFloat() < 0.5) 1 else 2
        return roadLocation
    }

    /**
     * Picks a random z along the avenue. If a street crosses there, z moves one unit past that
     * street's far or near edge.
     */
    fun randomiseAvenueLocation(avenue: Avenue?, direction: Int = 0): StreetLocation {
        val actualAvenue = avenue ?: run {
            val avenueIndex = (streetLife.avenues.size * RandomSource.nextFloat()).toInt()
            streetLife.avenues.get(avenueIndex) as Avenue
        }
        val roadLocation = StreetLocation()
        roadLocation.road = actualAvenue
        val r1 = RandomSource.nextFloat()
        val r = actualAvenue.z1 + (actualAvenue.z2 - actualAvenue.z1) * r1
        roadLocation.z= r
        val street3 = streetLife.getStreetAt(r)
        if (street3 != null) {
            // dont start on street
            roadLocation.z = if (RandomSource.nextFloat() < 0.5) street3.z2 + 1 else street3.z1 - 1
        }
        // With the default direction 0, x and direction keep StreetLocation's initial values.
        if (direction != 0) {
            roadLocation.direction = direction
            roadLocation.x = actualAvenue.interpolate(roadLocation.z, direction)
        }
        return roadLocation
    }

    /**
     * Profile-projection men always start mid-street. Otherwise 70% get a street entrance when
     * dirty and 30% an avenue entrance. When not dirty, every draw is a street entrance, which
     * matches randomiseAvenueEntrance returning null in that case.
     */
    fun randomiseEntrance( man: Man): StreetLocation {
        if (man.profileProjection) {
            return randomiseStreetLocation(null as Street?)
        }
        var locationChance = 0.7f
        if (!streetLife.dirty) {
            locationChance = 1f
        }
        val r = RandomSource.nextFloat()
        var start: StreetLocation? = null
        if (r < locationChance) {
            start = randomiseStreetEntrance()
        } else if (r < 1f) {
            start = randomiseAvenueEntrance()
            if (start == null) {
                start = randomiseStreetEntrance()
            }
        }
        return checkNotNull(start)
    }

    fun findRoute(start: StreetLocation, finish: StreetLocation) = pathFinder.findRoute(start, finish)

    /**
     * For profile-projection men, the finish anchor is the opposite of the start's, or random when
     * the start has none (-1), so the man crosses the street end to end. All other men go through
     * chooseRoute.
     */
    fun randomiseRouteFinish( man: Man, start: StreetLocation, morningRush: Boolean=false): StreetLocation {
        if (man.profileProjection) {

            if (start.road !is Street) {
                throw IllegalStateException("start.road is not Street for profileProjection")
            }

            val anchor = if (start.anchor == -1) {
                if (RandomSource.nextFloat() < 0.5) 1 else 2
            } else if (start.anchor == 1) {
                2
            } else {
                1
            }

            if (start.road !is Street) {
                Log2.warn("road is not Street")
            }
            return randomiseStreetEntrance(start.road as Street, anchor)
        } else {
            return chooseRoute(man, start, morningRush)
        }
    }

    /**
     * Returns null unless streetLife is dirty. Otherwise it enters at the avenue's z1 with anchor
     * 2, direction 3 and x interpolated for that z.
     */
    fun randomiseAvenueEntrance(avenue: Avenue?=null): StreetLocation? {
        if (!streetLife.dirty) {
            return null
        }
        val pickedAvenue = avenue ?: run {
            val avenueIndex = (streetLife.avenues.size * RandomSource.nextFloat()).toInt()
            streetLife.avenues.get(avenueIndex)as Avenue
        }

        val street = StreetLocation()
        street.road = pickedAvenue
        street.anchor = 2
        street.direction = 3
        street.z = pickedAvenue.z1
        street.x = pickedAvenue.interpolate(street.z, 3)
        return street
    }

    /**
     * Anchor 1 enters at x1 heading in direction 2, and anchor 2 enters at x2 heading in direction
     * 1, so the man walks toward the opposite end. z is a random point between z1 and z2; for
     * example z1 0, z2 4 and draw 0.25 give o 0.75 and z 3.
     */
    fun randomiseStreetEntrance( street: Street? = null,  anchor: Int=-1): StreetLocation {
        val pickedStreet = street ?: randomiseStreet()
        val entrance = StreetLocation()
        entrance.road = pickedStreet
        var pickedAnchor = anchor
        if (anchor == -1) {
            pickedAnchor = if (RandomSource.nextFloat() < 0.5) 1 else 2
        }
        entrance.anchor = pickedAnchor
        if (entrance.anchor == 1) {
            entrance.x = pickedStreet.x1
            entrance.direction = 2
        } else {
            entrance.x = pickedStreet.x2
            entrance.direction = 1
        }
        val e = RandomSource.nextFloat()
        val o = 1 - e
        entrance.z = pickedStreet.z1 + (pickedStreet.z2 - pickedStreet.z1) * o
        return entrance
    }

    private fun spawnSpecialMan(): Man? {
        val landscape = streetLife.context
        // Type 5 is chosen with a 20% draw on notable date 3, or a 10% draw at night. Each draw is
        // taken only when its own date or night condition holds.
        if (landscape.day.isNotableDate(3) && RandomSource.nextFloat() < 0.2 ||
            landscape.momentModel.isNight && RandomSource.nextFloat() < 0.1
        ) {
            val man = manFactory.createByType(5)
            man.resetMovement()
            return man
        }
        return null
    }

    /**
     * Type 4 is chosen with a 50% chance in the open windows 8–9 or 14–16 local hour. Otherwise it
     * returns null.
     */
    private fun spawnRushHourMan(): Man? {
        if (isMorningRush()) {
            if (RandomSource.nextFloat() < 0.5) {
                val man = manFactory.createByType(4)
                man.resetMovement()
                return man
            }
        } else if (this.isAfternoon() && RandomSource.nextFloat() < 0.5) {
            val man = manFactory.createByType(4)
            man.resetMovement()
            return man
        }

        return null
    }

    private fun scheduleNextUpdate() {
        val walk = streetLife.ambientSource
        if (walk == null) {
            return
        }
        // Delay is (1 / scheduleValue) × a random value from randomTimer / chairCount. For
        // example, scheduleValue 0.5, draw 1000 and 4 chairs give 2 × 1000 / 4 = 500 added to the
        // timer time.
        val chance =
            1 / walk.scheduleValue *
                    RandomUtils.randomInRange(walk.randomTimer) / walk.chairCount
        val time = timer.time
        this.nextUpdateTime = time + chance
    }

    /**
     * Runs only with lamps on, comfortable weather and a free chair. It sends a new walker from an
     * entrance to that chair.
     */
    private fun walkAlongRoute() {
        val walk = streetLife.ambientSource
        if (walk != null && walk.isLampsOn() && walk.isComfortableWeather()) {
            val chair = walk.chooseChair(true)
            if (chair == null) {
                return
            }
            val man = spawnWalker()
            val start = streetLife.menController.randomiseEntrance(man)
            val route = streetLife.menController.pathFinder.findRoute(start, chair)
            val script = ManRouteScript(man, route)
            man.runScript(script)
        }
    }

    /**
     * Zero when man updates are disabled or no temperature is provided. Otherwise the count is
     * maxMen scaled by light, truncated, doubled on notable date 3, plus 2 at night; for example
     * 25 × 7/12 = 14.58 gives 14, 28 on the date, and 30 at night.
     */
    private fun calcTargetCount(): Int {
        val context = streetLife.context
        if (!StreetLife.menUpdatesEnabled || context.weatherModel.temperature.isProvided() == false) {
            return 0
        }
        var count =
            (maxMen * lightLevel.lightLevel).toInt()
        if (context.day.isNotableDate(3)) {
            count *= 2
        }
        if (context.momentModel.isNight) {
            count += 2
        }
        return count
    }

    private fun isAfternoon(): Boolean {
        val localHour = streetLife.context.moment.localRealHour
        return localHour > 14.0f && localHour < 16.0f
    }

    private fun isMorningRush(): Boolean {
        val localHour = streetLife.context.moment.localRealHour
        return localHour > 8.0f && localHour < 9.0f
    }

    /**
     * Pushes the current size to both the crowd timer and the landscape lights, so every list
     * change must go through here.
     */
    private fun updateMenCount() {
        val size = men.size
        crowdController.setCurrentCount(size)
        streetLife.context.lights.setManCount(size)
    }

    /**
     * Reacts only to deltas whose moment part reports a moment change.
     */
    private val contextListener = object : ObjectEventListener<DeltaEvent>{
        override fun onEvent(event: DeltaEvent) {
            val momentDelta = event.delta as LandscapeDelta
            val moment = momentDelta.momentDelta
            if (moment != null && moment.moment) {
                refreshCrowd()
            }
        }
    }

    private val nightListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateNightLights()
        }
    }

    /**
     * Each timer completion routes one man as an arrival, then re-arms the timer with a fresh
     * target.
     */
    private val updateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            refreshMen(true)
            refreshCrowd()
        }
    }

    /**
     * For each available bench, every seat index is skipped when the draw exceeds light ×
     * seatFraction (for example 0.5 × 0.6 = 0.3) or when the bench has no free seat. A null seat
     * path is reported to CrashReporting, and no script runs for that man.
     */
    private fun fillSeats() {
        val levelOfLights = lightLevel.lightLevel
        val benches = streetLife.benches
        var i = 0
        val l = benches.size
        while (i < l) {
            val bench = benches[i] as Bench
            if (bench.isAvailable()) {
                val seatCount = bench.seatCount
                for (j in 0 until seatCount) {
                    if (RandomSource.nextFloat() > levelOfLights * bench.seatFraction) {
                        continue
                    }
                    if (!bench.hasFreeSeat()) {
                        continue
                    }
                    val man = createRandomMan(6)
                    man.onExit.add(manExitListener)
                    val path = bench.occupySeat(man, j)
                    if (path == null) {
                        CrashReporting.recordException(IllegalStateException("seat not found"))
                    } else {
                        val script = SitScript(bench, path)
                        script.setSitDown(true)
                        man.runScript(script)
                    }
                }
            }
            ++i
        }
    }

    private fun placeAtSpots() {
        val walk = streetLife.ambientSource
        if (walk == null || !walk.isLampsOn() || !walk.isComfortableWeather()) {
            return
        }
        // Draws RandomUtils.lerp over target ± 0.75, adds 0.5 and floors, then clamps to between 0
        // and chairCount. Seats go to the first two chairs when the count is at least 2, and then
        // at most one more chosen chair, so no more than three are placed.
        val target = (walk.scheduleValue * walk.chairCount)
        var chairCount = floor(kotlin.math.min(walk.chairCount.toFloat(), max(0f, RandomUtils.lerp(target - 0.75f, target + 0.75f) + 0.5f))).toInt()
        if (chairCount >= 2) {
            val chairs = walk.chairsArray
            this.placeOn(chairs[0])
            this.placeOn(chairs[1])
            chairCount -= 2
        }
        if (chairCount != 0) {
            this.placeOn(walk.chooseChair(true))
        }
    }

    fun createIdleMan(): Man {
        val man = manFactory.createRandom()
        man.resetMovement()
        man.onExit.add(manExitListener)
        return man
    }

    /**
     * Order matters: the delay and target are set before tick so the tick uses the new values.
     */
    private fun refreshCrowd() {
        val target = calcTargetCount()
        crowdController.setBaseDelay(20000f)
        crowdController.setTargetCount(target)
        crowdController.tick()
    }

    /**
     * Never creates the manager during the day. Once created, it is only enabled or disabled as
     * night changes.
     */
    private fun updateNightLights() {
        val isNight = streetLife.context.momentModel.isNight
        if (isNight && this.nightLights == null) {
            this.nightLights = SantaManager(this)
        }
        if (this.nightLights != null) {
            this.nightLights!!.setEnabled(isNight)
        }
    }

    /**
     * Populates before arming the crowd timer and subscribing, so the initial fill does not race
     * with event-driven spawns.
     */
    fun start() {
        crowdController.finishedEvent.add(updateListener)
        populate()
        refreshCrowd()
        scheduleNextUpdate()
        updateNightLights()
        val context = streetLife.context
        context.changeEvent.add(contextListener)
        context.particles.garlandsVisibleEvent.add(nightListener)
    }

    fun hasMan(man: Man): Boolean = men.contains(man)

    fun addMan( man: Man) {
        men.add(man)
        updateMenCount()
    }

    /**
     * An unknown man is only logged, and the count stays unchanged.
     */
    fun removeMan( man: Man) {
        val idx2 = men.indexOf(man)
        if (idx2 == -1) {
            Log2.warn("Man.dispose(), man not found in StreetLife.men")
            return
        }
        men.removeAt(idx2)
        updateMenCount()
    }

    fun createManOfType( type: Int): Man {
        val man = manFactory.createByType(type)
        man.resetMovement()
        return man
    }

    /**
     * Safe to call more than once because of isDisposed. It cancels the pending delay so
     * updateListener cannot fire after this.
     */
    fun stop() {
        if (isDisposed) {
            return
        }
        isDisposed = true
        val context = streetLife.context
        context.changeEvent.remove(this.contextListener)
        context.particles.garlandsVisibleEvent.remove(this.nightListener)
        manFactory.release()
        crowdController.finishedEvent.remove(updateListener)
        crowdController.cancelDelay()
        if (nightLights != null) {
            nightLights!!.dispose()
        }
        nightLights = null
    }

    protected fun pickSpecialMan(): Man? {
        return spawnSpecialMan()
    }

    fun setMenLimit(limit: Int) {
        maxMen = limit
    }

    fun refreshMen(enable: Boolean) {
        routeNewMan(enable)
    }

    /**
     * -1 means pick automatically: a rush-hour man if comfortable, else a special man, else type
     * 1, or type 3 when not comfortable. An explicit type 6 is made waiting and unselectable.
     */
    protected open fun createRandomMan(requestedType: Int): Man {
        val comfortable = isComfortable()
        var man: Man? = null
        var type = requestedType
        if (requestedType == -1) {
            if (comfortable) {
                man = spawnRushHourMan()
            }
            if (man == null) {
                man = this.pickSpecialMan()
            }
            type = if (!comfortable) 3 else 1
        }
        if (man == null) {
            man = manFactory.createByType(type)
            if (type == 6) {
                man.isWaiting = true
                man.isSelectable = false
            }
            man.resetMovement()
        }
        return man
    }

    /**
     * The disposable and bench branches fire with probability 0.2 per entry, so the chance reaches
     * 1 at five entries. A bench sit action is returned only when the start is a SitAction on a
     * different bench.
     */
    protected open fun chooseRoute( man: Man,  start: StreetLocation?,  morningRush: Boolean): StreetLocation {
        val disposables = streetLife.disposables
        if ((RandomSource.nextFloat() < (disposables.size * 0.2))) {
            val disposable = disposables[
                    RandomUtils.lerpInt(0, disposables.size - 1)
            ]
            return disposable.createRandomLocation()
        }
        if (man.speedLevel == 6) {
            val benches = streetLife.sittingBenches
            if ((RandomSource.nextFloat() < (benches.size * 0.2))) {
                val bench = benches[
                        RandomUtils.lerpInt(0, benches.size - 1)
                ]
                val path = bench.createSitAction(man)
                if (path != null && start is SitAction) {
                    val startAction = start
                    if (startAction.seat.bench !== path.seat.bench) {
                        return path
                    }
                }
            }
        }
        var streetLimit = 0.7f
        var avenueLimit = 1f
        // Outside the morning rush with spawn locations, draws below 0.5 pick a street, 0.5 to
        // 0.75 an avenue, and the rest a gate. Otherwise draws below 0.7 pick a street and the
        // rest an avenue.
        if (!morningRush && streetLife.hasSpawnLocations()) {
            streetLimit = 0.5f
            avenueLimit = 0.75f
        }
        var limit = streetLimit
        // When not dirty or for profile projection, the street branch covers the whole avenue
        // range. The avenue branch, whose entrance would be null when not dirty, is then skipped.
        if (!streetLife.dirty || man.profileProjection) {
            limit = avenueLimit
        }
        var result: StreetLocation? = null
        val r = RandomSource.nextFloat()
        if (r < limit) {
            val idx = (RandomSource.nextFloat() * streetLife.manStreetIndices.size).toInt()
            val roadId = streetLife.manStreetIndices.get(idx)
            val road = streetLife.roads.get(roadId) as Street
            var anchor = if (RandomSource.nextFloat() < 0.5) 1 else 2
            // Flips the anchor so a man never finishes at the same end of the road he started
            // from.
            if (start != null && start.road === road && start.anchor == anchor) {
                anchor = if (start.anchor == 1) 2 else 1
            }
            result = randomiseStreetEntrance(road, anchor)
        } else if (r < avenueLimit) {
            val idx = (RandomSource.nextFloat() * streetLife.avenues.size).toInt()
            var avenue = streetLife.avenues.get(idx) as Avenue
            // Moves on to the next avenue, wrapping around, so the finish avenue differs from the
            // start's when more than one exists.
            if (start != null && start.road === avenue) {
                val avenueIndex = (idx + 1) % streetLife.avenues.size
                avenue = streetLife.avenues.get(avenueIndex) as Avenue
            }
            result = randomiseAvenueEntrance(avenue)
        } else if (r < 1f) {
            var street2: SpawnSource? = null
            if (start is SpawnSource) {
                street2 = start
            }
            result = streetLife.randomiseGate(street2)
        }
        return checkNotNull(result)
    }

    /**
     * Exactly one branch runs: a due chair walker, a 10% tram passenger when traffic is available,
     * or a routed random man. Passing enable = false skips the first two branches and starts the
     * man anywhere instead of at an entrance.
     */
    protected fun routeNewMan(enable: Boolean) {
        if (enable && streetLife.ambientSource != null && nextUpdateTime < timer.time) {
            walkAlongRoute()
            scheduleNextUpdate()
        }else if (enable && (RandomSource.nextFloat() < 0.1) && StreetLife.trafficUpdatesEnabled && streetLife.carController != null && streetLife.hasSpawnLocations()) {
            spawnTramPassenger()
        }else {
            val man = createRandomMan(-1)

            man.onExit.add(manExitListener)
            // morningRush stays true only for a type 4 man inside the morning window. A type 4 man
            // outside it may be flagged as afternoon instead.
            var morningRush = man.speedLevel == 4
            var afternoon = false
            if (morningRush) {
                morningRush = this.isMorningRush()
                if (!morningRush) {
                    afternoon = this.isAfternoon()
                }
            }
            // A 25% chance to hand the man to a random start location. An inactive location takes
            // him through onExit, and routing stops there.
            if (enable && !afternoon && RandomSource.nextFloat() < 0.25) {
                val transport = pickRandomAvenue()
                if (!transport.isActive) {
                    transport.onExit(man)
                    return
                }
            }
            val start = if (enable) {
                randomiseEntrance( man)
            } else {
                randomiseStart(man)
            }
            val end = randomiseRouteFinish( man, start, morningRush)
            val route = pathFinder.findRoute(start, end)
            val script: ManRouteScript = ManRouteScript(man, route)
            man.runScript(script)
        }
    }

    private fun pickRandomAvenue(): SpawnSource {
        val idx = (streetLife.startLocations.size * RandomSource.nextFloat()).toInt()
        return streetLife.startLocations.get(idx)
    }

    /**
     * Half the draws, or every draw when there are no avenues, start mid-street. The rest start at
     * an avenue point without a set direction.
     */
    private fun randomiseStart(man: Man): StreetLocation {
        var start: StreetLocation? = null
        if (man.profileProjection) {
            start = randomiseStreetLocation(null as Street?)
        } else if (RandomSource.nextFloat() < 0.5 || man.profileProjection || streetLife.avenues.size == 0) {
            start = randomiseStreetLocation(null as Street?)
        } else {
            start = randomiseAvenueLocation(null as Avenue?)
        }
        return start
    }

    /**
     * Comfortable means a local hour from 7 to 21 inclusive and a feels-like temperature of at
     * least -30. An unknown (NaN) temperature counts as 10.
     */
    protected fun isComfortable(): Boolean {
        val landscape = streetLife.context
        val hour = landscape.moment.localRealHour
        var temperature = landscape.weatherModel.feelsLikeTemperature.safeValue
        if (temperature.isNaN()) {
            temperature = 10f
        }
        var res = true
        if (hour < 7f || hour > 21.0f) {
            res = false
        } else if (temperature < -30f) {
            res = false
        }
        return res
    }

    /**
     * Runs the fixed placements first, then adds target minus current men as wandering men with
     * enable false. For example, target 14 with 10 men adds 4. A negative difference adds none.
     */
    fun populate(count: Int = -1) {
        if (!StreetLife.menUpdatesEnabled) {
            return
        }
        if (!streetLife.context.weatherModel.temperature.isProvided()) {
            return
        }
        fillSeats()
        placeAtSpots()
        spawnAtStops()
        var target = if (count == -1) {
            calcTargetCount()
        } else {
            count
        }
        target -= men.size
        for (i in 0 until target) {
            refreshMen(false)
        }
    }

    fun spawnAtStops() {
        val stops = streetLife.disposables
        for (stop in stops) {
            val levelOfLights = lightLevel.lightLevel
            // Randomised rounding of walkSpeed × light: for example, 3 × 0.5 = 1.5 gives (2.5 -
            // draw).toInt(), which is 2 for draws up to 0.5 and 1 above that.
            val count = (stop.walkSpeed * levelOfLights + 1f - RandomSource.nextFloat()).toInt()
            for (j in 0 until count) {
                val stopPoint = stop.createSpawnLocation()
                val man = createRandomMan(-1)
                man.onExit.add(manExitListener)
                man.setStop(stopPoint)
                man.runScript(StopWalkScript(stop, man))
            }
        }
    }

    val manFactory: ManFactory

    /**
     * This block runs after the property initializers above it. Any initializer that read
     * lightLevel, men, timer, pathFinder, crowdController or manFactory during construction would
     * see them unset. The crowd timer and tram tasks share the renderer's frame timer.
     */
    init {
        lightLevel = LightLevel(streetLife.context)
        men = ArrayList()
        pathFinder = StreetRouter(streetLife)
        timer = streetLife.context.renderer.frameTimer
        crowdController = RandomDelayTimer(timer)
        manFactory = ManFactory(streetLife.creatureContext)
    }

    companion object
}
