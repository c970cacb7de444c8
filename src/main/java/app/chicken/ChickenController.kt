/*
 * Manages a small flock of chicken actors on a winter landscape, loading each one asynchronously
 * into the village life container. The flock is one rooster plus 3 or 4 hens. refresh() randomly
 * decides whether the flock is active, scatters and grazes it with a randomly picked weight, then
 * starts a repeating timer cycle. On each timer event the cycle flips between a "show" state and a
 * "hide" state and reschedules itself. placeChickens, scatterAround and clearChickens all act on
 * the same chickens list and the shared active flag.
 */
package app.chicken

import gl.particles.Vector2
import landscape2.LandscapeView3
import rs.lib.mp.event.ObjectEventListener
import app.spine.SpineActor
import app.time.Timer
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart
import kotlin.random.Random

class ChickenController(private val view: LandscapeView3) {

    private var active: Boolean = false

    /**
     * The cast throws at construction unless the view's landscape is a WinterLandscape.
     */
    private val village = view.landscape as WinterLandscape

    /**
     * Resolved on first access through getView(), so it reaches the same life object as
     * village.life.
     */
    @get:JvmName("getLandscapeLazy")
    private val landscape by lazy {
        (getView().landscape as WinterLandscape).life
    }

    private val container = village.life.getContainer()

    /**
     * The first delay is 10 minutes, which is 600000 ms.
     */
    private val timer = Timer(10L * 60L * 1000L)

    /**
     * The upper bound is exclusive, so this yields 3 or 4 hens, giving a flock of 4 or 5 with the
     * rooster.
     */
    private val chickenCount = Random.nextInt(3, 5)

    /**
     * refresh() picks one of these values and passes it to both scatter and graze.
     */
    private val weights = listOf(25, 34, 23)

    private var chickens = ArrayList<SpineActor>()


    init {
        // The rooster is created first, so it always sits at index 0.
        chickens.add(getLandscape().sceneBuilder.createChicken("rooster"))
        for (i in 0 until chickenCount)
        {
            chickens.add(getLandscape().sceneBuilder.createChicken("chicken"))
        }
    }


    // get field
    fun getView(): LandscapeView3 {
        return view
    }

    // functions
    private fun getLandscape(): VillageLifePart {
        return landscape
    }

    private fun isDaytime() = !this.village.context.astro.isNight()

    private fun startCycle() {
        // Setting "show" before starting makes the first timer event take the show branch.
        this.timer.setState("show")
        // Clearing first keeps repeated refresh() calls from stacking several listeners on one
        // timer.
        this.timer.events.clear()
        this.timer.events += object: ObjectEventListener<Any> {
            override fun onEvent(eventObj: Any) {
                val daytime = !village.context.astro.isNight()
                // When inactive, the list is empty: no chickens are added, but the state machine
                // still toggles and reschedules.
                val list = if (active) chickens else emptyList()
                if (timer.getState() == "show") {
                    for (b in list) {
                        val chicken = b.script as Chicken
                        val self = b
                        // addChild runs only in the load callback, so a chicken joins the
                        // container once its asset has loaded.
                        b.loadAsync { _, _ ->
                            container.addChild(self)
                            if (!chicken.isRunning) {
                                // Non-running chickens flee after a short random delay of 0 to 499
                                // ms.
                                chicken.setFleeTimer(Random.nextInt(500))
                            }
                        }
                    }
                    timer.setState("hide")
                    // After a show, the next event fires in 7 minutes (420000 ms).
                    timer.schedule(7L * 60L * 1000L)
                } else {
                    // Only at night are chickens re-added, grazed and switched back to "show".
                    // During the day the state stays "hide" and is rechecked every 10 minutes.
                    if (!daytime) {
                        for (b in list) {
                            val chicken = b.script as Chicken
                            val self = b
                            b.loadAsync { _, _ ->
                                container.addChild(self)
                                chicken.graze(25)
                            }
                        }
                        timer.setState("show")

                    }
                    timer.schedule(10L * 60L * 1000L)
                }
            }
        }
        this.timer.start()
    }

    fun clearChickens() {
        for (b in chickens) {
            // Already disposed actors are skipped, so calling this twice does not dispose twice.
            if (!b.isDisposed) {
                b.dispose()
            }
        }
        chickens.clear()
        // With the list empty and the listeners gone, later timer events and forEachChicken calls
        // touch no chickens.
        timer.events.clear()
    }

    fun forEachChicken(action: (Chicken) -> Unit) {
        for (b in chickens) {
            val chicken = b.script as Chicken
            action.invoke(chicken)
        }
    }


    fun scatterAround(index: Int) {
        val pos = getLandscape().navGraph.getNode(index).getPosition()
        forEachChicken { chicken ->
            val offset = Vector2(chicken.actor.worldX, chicken.actor.worldZ).sub(pos)
            // Compares squared distance with 100² to avoid a square root. For example, an offset
            // of (60, 80) gives 3600 + 6400 = 10000, so that chicken runs.
            if (offset.getValues().get(0) * offset.getValues().get(0) + offset.getValues().get(1) * offset.getValues().get(1) <= 100f * 100f) {
                chicken.runTo(index)
                // The peck lasts between 20000 and 24999 ms.
                chicken.addCmd(1000, Random.nextInt(20000, 25000))
            }
        }
    }


    fun placeChickens() {
        // Does nothing unless the last refresh() made the flock active.
        if ( !this.active) {
            return
        }
        for (b in chickens) {
            val chicken = b.script as Chicken
            val self = b
            b.loadAsync { _, _ ->
                container.addChild(self)
                if (isDaytime()) {
                    if (chicken.isSettled()) {
                        // During the day, settled chickens get a flee delay of 20000 to 27999 ms.
                        chicken.setFleeTimer(Random.nextInt(20000, 28000))
                    }
                } else if (chicken.isRunning) {
                    chicken.graze(25)
                }
            }
        }
    }


    fun refresh() {
        // This gives roughly even odds that the flock is active this round.
        active = Random.nextFloat() > 0.5f
        if (active) {
            val f = weights.random(Random)
            for (b in chickens) {
                val self = b
                b.loadAsync { _, _ ->
                    container.addChild(self)
                    val chicken = self.script as Chicken
                    chicken.scatter(f)
                    chicken.graze(f)
                }
            }
        }
        // The cycle starts whether or not the flock is active.
        startCycle()
    }


    companion object{

    }

}
