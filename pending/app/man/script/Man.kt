package app.man.script

import app.walk.CreatureDragController
import random.RandomSource
import app.random.RandomUtils
import app.street.Avenue
import app.street.SpawnSource
import app.street.StreetLocation
import app.street.Street
import app.street.creature.ColorScheme
import app.street.creature.CreatureContext
import app.core.DebugFlags
import app.core.Log2
import gl.particles.Vector2
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.model.weather.MomentWeather

abstract class Man(creatureContext: CreatureContext) : ColorScheme(creatureContext) {

    @JvmField
    var slotIndex = 0
    @JvmField
    var age = Float.NaN

    @JvmField
    var canTap = true

    /**
     * Defines if a triple tap on this actor rings a bell.
     */
    @JvmField
    var canRing = true

    @JvmField
    var isSelectable = true
    @JvmField
    var isWaiting = false
    @JvmField
    var isBusy = false

    @JvmField
    var speedLevel = 1
    @JvmField
    var currentStop: StreetLocation? = null
    private var umbrellaOpen = false
    private var previousMan: Man? = null

    /**
     * how many times this has been tapped
     */
    private var tapCount = 0
    /**
     * The heart bubbles are stopped on dispose and advanced in tick().
     */
    private var motion: HeartBubbles? = null

    /**
     * Contains multiple taps timeout.
     */
    private var tapCooldown = -1f

    /**
     * Opens the umbrella even without rain or hail.
     */
    protected open val isUmbrellaForced: Boolean
        get() = false
    private var canUseUmbrella = true
    private var bellActive = false

    var isOnBike = false

    /**
     * Defines if this man is ringing the bike bell now or not.
     */
    private var bellRung = false
    /**
     * scaleProgress runs from 0 to 1; while the bell is active it grows the man up to twice
     * naturalScale.
     */
    private var scaleProgress = 0f
    private val scaleStep = 0.001f

    /** The gait that resetMovement rolls: step size, stride and bounce speeds, step phases. */
    var stepLength = 0f
    var stepHeight = 0f
    var strideSpeed = 0f
    var bounceSpeed = 0f
    var stridePhase = 0f
    var bouncePhase = 0f

    /** Men who keep to the streets, seen in profile only. */
    var profileProjection = false

    /** False while the man is held in place (seated at a cafe table). */
    @JvmField
    var canWalk = true

    /** Set on a man spawned with a dog at his side. */
    @JvmField
    var withDog = false

    /** Size offset on the text-scale curves that gives this man's size. */
    var scaleOffset = 0f

    private var limitValue = Float.NaN
    private var ownRate = Float.NaN

    /** Walking rate cap while crossing: NaN for none, else the rate of a slower man ahead. */
    val limitX: Float
        get() = limitValue

    /** The man's own walking rate, taken from baseScale the first time it is asked for. */
    fun getBaseLimitX(): Float {
        if (ownRate.isNaN()) ownRate = baseScale
        return ownRate
    }

    fun setLimitX(value: Float) {
        limitValue = value
    }

    /** Walks at the cap when it is below the man's own rate, else at his own rate. */
    fun applyLimit() {
        val base = getBaseLimitX()
        baseScale = if (limitValue < base) limitValue else base
        updateVelocityZ()
    }

    fun setVelocity(stride: Float, bounce: Float) {
        strideSpeed = stride
        bounceSpeed = bounce
    }

    fun setStepPhases(stride: Float, bounce: Float) {
        stridePhase = stride
        bouncePhase = bounce
    }

    /** Subclasses that carry an umbrella whatever the weather say so here. */
    protected open fun isUmbrellaRequested(): Boolean = false

    /** A plain tap: the man bounces once and says something. */
    protected open fun handleTap() {
        startBounce()
        playSound()
    }

    private fun placeAtStop(stop: StreetLocation) {
        if (isDisposed) return
        // NaN coordinates on a stop mean the current value is kept.
        if (!stop.z.isNaN()) worldZ = stop.z
        var x = stop.x
        val avenue = stop.road
        // An avenue can supply x from depth and direction when the stop has none.
        if (x.isNaN() && avenue is Avenue) {
            x = avenue.interpolate(worldZ, stop.direction)
        }
        if (!x.isNaN()) setScreenX(x)
        if (stop.direction != 0) direction = stop.direction
        val road = stop.road
        road?.addActor(this)
        if (road is Street) {
            body.playAnimation("Profile")
            // Anchors 1 and 2 place the man just outside the left or right end of the segment.
            if (stop.anchor == 1) {
                setScreenX(road.x1 - width / 2)
            }
            else if (stop.anchor == 2) {
                setScreenX(road.x2 + width / 2)
            }
        }
        else if (road is Avenue){
            body.playAnimation(if (stop.direction == 4) "Front" else "Back")
        }
    }


    /**
     * Plays a core sound, panned by screen position and quieter with distance.
     */
    private fun playSound(s: String) {
        val sm = checkNotNull(landscapeView.context.getSoundHandle())
        // The pan maps screen x from -1 at the left edge to 1 at the right edge.
        val pan = screenX / landscapeView.landscape.viewWidth * 2 - 1
        val zoom = streetLife.sceneScale
        var volume = 1f
        if (!zoom.isNaN()) {
            // The volume falls with the square of depth, relative to zoom; at zoom 1 and worldZ 2
            // it is 0.25.
            volume = zoom * zoom / (this.worldZ * this.worldZ) * 1
        }
        sm.startSound("core/$s", volume, pan)
    }

    private fun refreshUmbrella() {
        updateUmbrella()
    }

    private fun setUmbrellaOpen(value: Boolean) {
        if (umbrellaOpen == value) return
        umbrellaOpen = value
        getManBody().updateItems()
    }

    private fun updateUmbrella() {
        val precipitation = weather.sky.precipitation
        val isUmbrellaNeeded = precipitation.isRain() || precipitation.isHail() || isUmbrellaForced
        // An explicit umbrella request opens it even when umbrellas are disabled.
        setUmbrellaOpen(isUmbrellaNeeded && canUseUmbrella || isUmbrellaRequested())
    }

    private fun updateBikeState() {
        // The bell effect only shows while the man is off the bike.
        bellActive = bellRung && !isOnBike
    }

    /**
     * Checks if child is found in the chain of previous men.
     *
     * @param i     recursion depth counter
     */
    fun findInPreviousMen(child: Man, i: Int): Boolean {
        // The depth cap stops the walk on cyclic chains of previous men.
        if (i > 20) {
            Log2.warn("findInPreviousMen(), stack overflow")
            return false
        }
        val current = previousMan ?: return false
        if (current !== child) {
            return current.findInPreviousMen(child, i + 1)
        }
        return true
    }

    fun getManBody(): ManAppearanceBase {
        return body as ManAppearanceBase
    }

    fun getPreviousMan(): Man? {
        return previousMan
    }

    fun isUmbrellaOpen(): Boolean {
        return umbrellaOpen
    }

    open fun resetMovement() {
        // The step size is divided by baseScale so it stays the same on screen.
        stepLength = 13f / baseScale
        stepHeight = 30f / baseScale
        // The speed is a random 20 to 27, divided by 1000 and by 0.35, then scaled by baseScale.
        val f = RandomUtils.lerp(20f, 27f) / 1000 / 0.35f * baseScale
        strideSpeed = f
        bounceSpeed = f

        getManBody().rollRareEvent()
        setStepPhases(RandomSource.nextFloat() * 20f, RandomSource.nextFloat() * 20f * scaleValue)
    }

    override fun doAdded() {
        super.doAdded()
        refreshUmbrella()
    }

    override fun doDispose() {
        if (motion != null) {
            motion!!.stop()
        }
        if (currentStop != null) {
            if (currentStop!!.road != null) {
                currentStop!!.road!!.removeActor(this)
            }
            currentStop = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        if (currentStop != null) {
            if (currentStop!!.road != null) {
                currentStop!!.road!!.removeActor(this)
            }
        }
        super.doRemoved()
    }

    /**
     * Three taps in a row toggle the bike bell; while the bell rings, any tap stops it.
     * Taps that do not start the bell go to handleTap().
     */
    override fun doTap(event: PixiEvent) {
        event.consumed = true
        tapCount += 1
        // Taps count toward the triple tap only within 10000 ms; tick() resets the count after
        // that.
        tapCooldown = 10000f
        if (canRing) {
            val shouldRing = tapCount >= 3 && !isOnBike
            if (shouldRing) {
                tapCount = 0
            }
            if (shouldRing || bellRung) {
                toggleBell()
                // A tap that stops the bell is also passed on as a normal tap.
                if (!bellRung) {
                    handleTap()
                }
                return
            }
        }
        handleTap()
    }

    fun refreshState() {
        onStateChanged()
    }

    fun setStop(stop: StreetLocation?) {
        if (currentStop === stop) return
        if (currentStop != null) {
            // A disposed man keeps its old stop and ignores the new one.
            if (isDisposed) return
            if (currentStop != null) {
                if (currentStop!!.road != null) {
                    currentStop!!.road!!.removeActor(this)
                }
            }
        }
        if (stop != null) {
            // A spawn source takes over placement itself and does not add the man to the street
            // here.
            if (stop is SpawnSource) {
                stop.onEnter(this)
            }
            else {
                if (stop.road != null) {
                    placeAtStop(stop)
                }
                else {
                    if (!stop.z.isNaN()) worldZ = stop.z
                    if (!stop.x.isNaN()) setScreenX(stop.x)
                    if (!stop.y.isNaN()) setScreenY(stop.y)
                    if (stop.direction != 0) direction = stop.direction
                }
                if (!streetLife.containsMan(this)) {
                    streetLife.addActor(this)
                }
            }
        }
        currentStop = stop
    }

    override val weather: MomentWeather
        get() = super.weather ?: checkNotNull(_weather)

    protected open fun onStateChanged() {
    }

    fun setOnBike(value: Boolean) {
        if (isOnBike == value) return
        isOnBike = value
        updateBikeState()
    }

    fun setMotion(motion: HeartBubbles?) {
        this.motion = motion
    }

    fun setUmbrellaEnabled(value: Boolean) {
        if (canUseUmbrella == value) return
        canUseUmbrella = value
        updateUmbrella()
    }

    fun setPreviousMan(man: Man?) {
        previousMan = man
    }

    override fun onEnterScene() {
        resetMovement()
    }

    override fun getBoundsOffset(): Vector2 {
        return Vector2(-4f * baseScale, -174f * baseScale)
    }

    override fun onVisibilityChanged(value: Boolean) {
        updateUmbrella()
    }

    override fun tick(deltaTime: Long) {
        if (isDisposed) return
        if (landscapeView.disposed) {
            // In debug builds, ticking after the landscape is disposed throws, so the faulty
            // caller is found.
            if (DebugFlags.enabled) {
                var s = "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.landscape + ", man.name=" + name
                s += ", parent=" + parent
                parent?.let { s += ", parent.name=" + it.name }
                throw RuntimeException(s)
            }
            return
        }
        body.update(deltaTime)
        // The scale eases at 0.001 per ms, so a full grow or shrink takes about one second.
        if (bellActive && scaleProgress != 1f) {
            scaleProgress += scaleStep * deltaTime
            if (scaleProgress > 1f) {
                scaleProgress = 1f
            }
            scale = scaleValue * (1f + scaleProgress)
        }
        else if (!bellActive && scaleProgress != 0f) {
            scaleProgress -= scaleStep * deltaTime
            if (scaleProgress < 0f) {
                scaleProgress = 0f
            }
            scale = scaleValue * (1f + scaleProgress)
        }
        // -1 marks an idle tap timer.
        if (tapCooldown != -1f) {
            tapCooldown -= deltaTime.toFloat()
            if (tapCooldown < 0) {
                tapCooldown = -1f
                tapCount = 0
            }
        }
        if (motion != null) {
            motion!!.update(deltaTime)
        }
        super.tick(deltaTime)
    }

    override fun onContextChanged(event: DeltaEvent) {
        if (isDisposed) return
        val delta = event.delta as LandscapeDelta
        if (delta.all || delta.weather) {
            refreshUmbrella()
        }
        super.onContextChanged(event)
    }

    private fun toggleBell() {
        if (!bellRung) {
            playSound("bike_bell-02")
        }
        bellRung = !bellRung
        updateBikeState()
    }

    companion object {
        @JvmField
        protected var manCounter = 0
    }

    init {
        // Names are unique per process because the counter is shared by all men.
        name = "man-" + manCounter
        manCounter++
        toDisposeOnExit = true
        createDragScript = { CreatureDragController(this) }
    }
}
