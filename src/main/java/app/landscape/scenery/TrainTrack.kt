/*
 * A landscape part that keeps one current train on the track, spawning it, keeping it clipped at
 * the tunnel and clearing it. A ticker listener counts nextSpawnTime down by each frame's delta
 * and, when it drops below zero with no train present, spawns a random train beyond one edge of
 * the view. Trains come from a TrainFactory created in onAttached from the sprites and armatures
 * of the preload task, so createPreloadTask must run before onAttached. A state listener loads
 * passengers or clears the train and schedules the next one. onDetach stops the ticking and
 * disposes the train.
 */
package app.landscape.scenery

import app.landscape3.ActorStateChange
import app.random.RandomUtils
import app.telemetry.CrashReporting
import app.train.PassengerTrain
import app.train.LocomotiveSteamView
import app.train.Train
import app.core.DebugFlags
import app.core.Log2
import app.core.Size
import gl.particles.Vector2
import kotlin.random.Random
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.task.Task2

class TrainTrack() : LandscapePart(null, null, null) {

    /**
     * Assigned only by createPreloadTask; onAttached reads it and throws if it was never set.
     */
    private lateinit var trainCollectionPreloadTask: TrainCollectionLoadTask

    /**
     * Null between trains; cleared by the state listener and by onDetach.
     */
    var currentTrain: Train? = null
    private var currentTrainType: String? = null

    /**
     * Assigned in onAttached; any spawn method called earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var factory: TrainFactory

    /**
     * Counts only timer-driven spawns and raises the upper bound of the random delay in
     * scheduleNextTrain.
     */
    private var spawnCounter: Long = 0

    /**
     * Trains are added to this child part's container, and the steamer clip is measured against
     * it.
     */
    private val tunnelFront =  LandscapePart("track", "tunnelFront");

    /**
     * uptill this train should spawn anew
     */
    var nextSpawnTime: Long = -1L

    init {
        add(tunnelFront)
    }

    /**
     * The tick event carries the elapsed time as a Long.
     */
    private val frameListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            updateFrame((event as Long))
        }

        private fun updateFrame(deltaTime: Long) {
            // -1 means no spawn is pending. Example: at 50 with a delta of 60, the value drops to
            // -10 and a train spawns; a value that lands exactly on 0 waits for the next tick.
            if (nextSpawnTime != -1L) {
                nextSpawnTime -= deltaTime
                if (nextSpawnTime < 0L) {
                    nextSpawnTime = -1L
                    if (currentTrain == null) {
                        // Direction 1 starts 1500 scaled units past the right edge of the view,
                        // direction 2 the same distance left of 0.
                        val dir = if (Random.nextDouble() < 0.5) 1 else 2
                        val x = if (dir == 1) {
                            requiredContext.landscape.viewWidth + 1500 * this@TrainTrack.scaleFactor
                        } else {
                            -1500 * this@TrainTrack.scaleFactor
                        }
                        spawnTrain(dir, x, null)
                        spawnCounter++
                    } else {
                        // The timer is already reset to -1, so this spawn is dropped until
                        // something schedules a new one.
                        CrashReporting.log(IllegalStateException("currentTrain is not null"))
                    }
                }
            }
            // Only a steam locomotive is clipped; any other train ends the update here.
            val currentTrain = currentTrain ?: return
            val engine = currentTrain.getLocomotive() ?: return
            if (engine !is LocomotiveSteamView) return
            val hcr = scaleFactor * 526f
            val wcr = scaleFactor * 290f
            val vehicle = engine
            val car = vehicle.content

            // Each scaled point is taken from this part's container into the engine content's
            // local space through global coordinates; y comes from the first point and x from the
            // second.
            var p = Vector2(0.0f, hcr)
            container.localToGlobal(p, p)
            car.globalToLocal(p, p)
            val y = p.toArray()[1]

            p = Vector2(wcr, 0f)
            container.localToGlobal(p, p)
            car.globalToLocal(p, p)
            val x = p.toArray()[0]

            // The engine's origin is expressed in the tunnel front's coordinates to compare it
            // with wcr.
            p = Vector2(0f, 0f)
            vehicle.localToGlobal(p, p)
            tunnelFront.container.globalToLocal(p, p)
            val tx = p.toArray()[0]
            // Clip and rotation override are reset every frame and the clip is reapplied only
            // while the engine's x is left of wcr.
            vehicle.setClip(null)
            vehicle.rotationOverride = Float.NaN
            if (tx < wcr) {
                vehicle.setClip(Size(y, x))
            }
        }
    }



    /**
     * The landscape cast runs before the type check, so it throws on a non-station landscape even
     * for goods trains.
     */
    private fun loadPassengers(train: Train) {
        val landscape = this.landscape as StationLandscape
        val q = landscape.streetLife
        if (train.getType() != "passenger") return
        val g = train as PassengerTrain
        q.disposeEffects()
        q.onTrainArrived(g)
    }

    inner class TrainStateListener : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            onTrainStateChanged((event as ActorEvent))
        }

        /**
         * Leaving state 3 loads passengers; leaving state 2 clears the train and schedules a
         * random delay through -1.
         */
        fun onTrainStateChanged(value : ActorEvent) {
            val event = (value as ActorStateChange)
            val train = event.actor as Train
            Log2.info("train state change, state=${train.getState()}")
            if (event.oldState == 3) {
                loadPassengers(train);
            } else if (event.oldState == 2) {
                currentTrain = null;
                scheduleNextTrain(-1);
            }
        }
    }

    private val trainStateListener = TrainStateListener()

    private fun onQuitCommand() {
        this.spawnTrainFromStart()
    }

    /**
     * Returns true only for "q", which respawns a passenger train from the start position.
     */
    override fun matches(value: String): Boolean {
        if (value == "q") {
            onQuitCommand()
            return true
        }
        return false
    }

    /**
     * With debugTrains the train is replaced; otherwise a stopped train is restarted with
     * stopFor(4000), and a missing train is spawned at the view edge.
     */
    fun respawnTrain() {
        val dir = if (Random.nextDouble() < 0.5) 1 else 2
        val x = this.getStationOffset(dir)
        val currentTrain = currentTrain
        if (currentTrain != null) {
            if (DebugFlags.debugTrains) {
                currentTrain.dispose()
                spawnTrain(dir, x, null)
            } else {
                if (currentTrain.isStopped()) {
                    currentTrain.start()
                    currentTrain.stopFor(4000)
                }
            }
        } else {
            spawnTrain(dir, x, null);
        }
    }

    fun spawnTrainFromStart() {
        currentTrain?.dispose()
        val train = factory.createPassengerTrain()
        train.name = "train"
        train.setStopX(-160 * scaleFactor)
        // Example: scaleFactor 2 gives a speed of 40 / 1000 = 0.04.
        val speed = (20 * scaleFactor) / 1000
        train.speed = speed
        train.vx = speed
        train.setStopX(Float.NaN);
        train.direction = 1
        train.x = 500 * scaleFactor
        attachTrain(train)
        train.start()
    }

    /**
     * Direction 1 maps to the right edge of the view and direction 2 to 0.
     */
    private fun getStationOffset(dir: Int) : Float {
        return if (dir == 1) { requiredContext.landscape.viewWidth.toFloat() } else  0f
    }

    /**
     * Places a direction-2 train at 850 scaled units with a stop at 1900, zero vx and no stop or
     * restart delays; it is attached but not started.
     */
    fun spawnStoppingTrain() {
        currentTrain?.dispose()
        val train = factory.createPassengerTrain()
        val dir = 2
        train.direction = dir
        val x = if (train.direction == 1) -100f else 1900f
        train.setStopX(x * scaleFactor)
        val speed = (400 * scaleFactor) / 1000
        train.speed = speed
        train.vx = 0f
        train.setShortStopTime(0)
        train.setRestartDelay(0)
        train.x = 850 * scaleFactor
        attachTrain(train)
    }

    /**
     * Same setup as spawnStoppingTrain but placed at -500 scaled units; the stop is cleared after
     * attaching and the train is started.
     */
    fun spawnLeavingTrain() {
        currentTrain?.dispose()
        val train = factory.createPassengerTrain()
        val dir = 2
        train.direction = dir
        val x = if (train.direction == 1) -100f else 1900f
        train.setStopX(x * scaleFactor)
        val speed = (400 * scaleFactor) / 1000
        train.speed = speed
        train.vx = 0f
        train.setShortStopTime(0)
        train.setRestartDelay(0)
        train.x = -500 * scaleFactor
        attachTrain(train)
        train.setStopX(Float.NaN)
        train.start()
    }

    fun spawnPassengerTrain() {
        if (DebugFlags.debugTrains) {
            currentTrain?.dispose()
            val dir = if (Random.nextDouble() < 0.5) 1 else 2
            val offset = getStationOffset(dir)
            this.spawnTrain(dir, offset, "passenger")
        }
    }

    /**
     * A null type picks a passenger train 40% of the time and a random goods train otherwise.
     */
    private fun spawnTrain(direction: Int, x: Float, type0 : String?) {
        currentTrain?.dispose()
        val type = type0
        var train = if (type == "passenger") {
            factory.createPassengerTrain()
        } else if (type == "goods") {
            factory.createRandomGoodsTrain()
        } else {
            val r = Random.nextDouble();
            if (r < 0.4) {
                factory.createPassengerTrain()
            } else {
                factory.createRandomGoodsTrain()
            }
        }

        train.name = "train"
        train.direction = direction
        // Direction 1 stops at -100, direction 2 at 1900, both scaled.
        val targetX = if (train.direction == 1) -100f else 1900f
        if (train.getType() == "passenger") train.setStopX(scaleFactor * targetX)
        // Goods trains stop only 10% of the time, and those run at 200 instead of 300; example:
        // 300 at scaleFactor 2 gives 0.6.
        val preSpeed = if (train.getType() == "goods") {
            if (Random.nextDouble() < 0.1) {
                train.setStopX(scaleFactor * targetX)
                200
            } else {
                300
            }
        } else {
            200
        }
        val speed = (preSpeed * scaleFactor) / 1000
        train.speed = speed
        train.vx = speed
        val offset = x
        train.x = offset
        attachTrain(train)
        train.start()
    }

    /**
     * Cancels any pending spawn and registers fresh dispose and state listeners for this train.
     */
    private fun attachTrain(train: Train) {
        nextSpawnTime = -1;
        train.y = 692f * scaleFactor
        this.tunnelFront.container.addChild(train)
        this.currentTrain = train;
        train.onDisposed.add(TrainDisposeListener(train, this))
        train.changeEvent.add(this.trainStateListener)
        this.currentTrainType = train.getType();
    }

    class TrainDisposeListener(private val train: Train, private val track: TrainTrack) :
        ObjectEventListener<Any?> {

        override fun onEvent(event: Any?) {
            onTrainDisposed((event as ActorEvent));
        }

        /**
         * Unregisters both listeners but leaves currentTrain as it is.
         */
        fun onTrainDisposed(value: ActorEvent) {
            train.onDisposed.remove(this)
            train.changeEvent.remove(track.trainStateListener)
        }

    }

    /**
     * -1 picks a random delay from 5000 up to 1000 times minOf(60, 30 + 5 * spawnCounter).
     */
    fun scheduleNextTrain(value: Long) {
        // Example: spawnCounter 2 gives an upper bound of 1000 × min(60, 40) = 40000; from 6
        // spawns on, the bound stays at 60000.
        this.nextSpawnTime = if (value == -1L) {
            RandomUtils.randomLong(5000, 1000 * minOf(60L, 30L + (5 * this.spawnCounter)))
        } else {
            value
        }
    }

    override fun onAttached() {
        // create a factory
        val landscape = this.landscape as StationLandscape
        val streetLife = landscape.streetLife
        val menController = streetLife.menController
        val manFactory = menController.manFactory
        val requiredContext3 = this.requiredContext
        // Throws IllegalStateException if the preload task produced no sprite tree.
        val spriteTree = trainCollectionPreloadTask.spriteTree ?: throw IllegalStateException("Required value was null.")
        val armatureFactories = trainCollectionPreloadTask.armatureFactory
        this.factory = TrainFactory(requiredContext3, spriteTree, armatureFactories,
            manFactory,
            menController.lightLevel
        )
        context2.renderer.ticker.onTick.add(frameListener);

        // With 20% chance, a train appears at once at an unscaled x between -200 and 1800;
        // otherwise a Gaussian delay is scheduled, e.g. 0.5 gives 10000, and a negative value
        // spawns on the first tick.
        if (Random.nextDouble() < 0.2) {
            this.spawnTrain(if (Random.nextDouble() < 0.5) 1 else 2, RandomUtils.randomFloatInRange(-200f, 1800f), null)
        } else {
            this.scheduleNextTrain((RandomUtils.nextGaussian() * 20 * 1000).toLong())
        }
    }

    override fun createPreloadTask(): Task2 {
        // Stores the task so onAttached can read its sprite tree and armature factory.
        trainCollectionPreloadTask = TrainCollectionLoadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun onDetach() {
        // The tick listener is removed before the train is disposed, so no spawn can follow
        // detaching.
        context2.renderer.ticker.onTick.remove(frameListener);
        currentTrain?.dispose()
        currentTrain = null
    }
}
