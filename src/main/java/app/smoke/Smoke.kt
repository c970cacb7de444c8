/*
 * Drives a pooled set of Puff objects from a Timer. Each tick advances the smoke's own clock,
 * applies the container-level fade, may step the wind, and updates each puff, spawning new ones at
 * random intervals. Subclasses supply the effect parameters in updateSmokeParams, which refresh
 * calls before passing the new values to every live puff. Finished puffs move to deadPuffs and are
 * reused by obtainPuff, so their bitmaps stay attached to the root until disposal. Wind speed
 * passes through a WindInterpolator, whose value becomes windForce and feeds each puff's
 * horizontal velocity.
 */
package app.smoke

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.core.Size
import app.random.RandomUtils
import app.time.Timer
import math.MathUtil
import math.MathUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import wind.WindInterpolator

abstract class Smoke(
    private val puffSubTextures: Array<TextureRegion>,
    private val puffContainer: DisplayObjectContainer?,
) : DisplayObjectContainer() {
    /**
     * Per-second velocity offsets added to each puff's random starting velocity.
     */
    var accelX = 0f
    var accelY = 0f
    var windCoef = 0.34f
    var windForce = 0f
    /**
     * Bounds of the random delay in ms between automatic spawns.
     */
    var spawnRange = Size(100f, 400f)
    /**
     * Alpha a puff starts from; refresh recomputes it from speedFactor, so any value set elsewhere
     * is replaced on every refresh.
     */
    var spawnCount = 0.2f
    /**
     * Alpha a puff reaches at the end of its fade-in.
     */
    var speedFactor = 1f
    var lifeStartMs = 500L
    var lifeMs = 1000L
    /**
     * Alpha per second that a puff loses during its final fade.
     */
    var puffRate = 0.05f
    var scaleRange = Size(0.1f, 0.15f)
    var spread = 0.1f
    var sizeFactor = 1f
    var randomRotation = true
    /**
     * When xRange or windLimit is set, puffs that meet isInRange are hidden, either at spawn or
     * during update.
     */
    var xRange: Size? = null
    var windLimit = Float.NaN
    var autoSpawn = true
    var isAutoSpawn: Boolean
        @JvmName("isAutoSpawning")
        get() = autoSpawn
        @JvmName("assignAutoSpawn") set(value) { autoSpawn = value }
    var targetWind = 0f
        private set
    /**
     * Setting this refreshes parameters immediately, since subclasses may derive values from it.
     */
    var generatorScale = 0f
        set(value) {
            field = value
            refresh()
        }
    /**
     * Wind speed currently applied; it moves toward targetWind.
     */
    protected var currentWind = 0f
    private var windChanging = false
    /**
     * Time in ms of the next automatic spawn; −1 forces a spawn on the next update.
     */
    private var lastSpawnMs = 0L
    private val puffs = ArrayList<Puff>()
    private val deadPuffs = ArrayList<Puff>()
    private var alphaValue = 0f
    /**
     * NaN means no container fade is in progress, so onTick skips updateFade.
     */
    private var fadeStep = Float.NaN
    /**
     * The smoke's own clock, advanced by one tick delay per tick instead of being read from the
     * clock.
     */
    private var currentMs = 0L
    private val windModel = WindInterpolator()
    /**
     * Tick delay in ms scaled by DebugFlags.scale; getFps and getTickMs are derived from it.
     */
    protected val ticker = Timer((66.666664f * DebugFlags.scale).toLong())

    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            onTick()
        }
    }

    /**
     * Puff bitmaps go into the given container when there is one, otherwise into the smoke itself.
     */
    fun getRoot(): DisplayObjectContainer = puffContainer ?: this

    fun getTickMs(): Float = ticker.getDelay().toFloat()

    fun getFps(): Float = (1000f / ticker.getDelay())

    val windValue: Float
        get() = windModel.getValue()

    val isTicking: Boolean
        get() = ticker.isRunning()

    protected abstract fun updateSmokeParams()

    init {
        ticker.onTick.add(tickListener)
        windModel.setRate(5f)
        windModel.changed.add(::onGeneratorWindSpeedChange)
        this.currentMs = Clock.currentTimeMs()
        // This runs inside the base constructor, so the subclass's updateSmokeParams is called
        // before the subclass's own initializers have run.
        refresh()
    }

    fun setWindSpeed(windSpeed: Float) {
        if (windSpeed.isNaN()) {
            Log2.logSevere("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (targetWind == windSpeed) {
            return
        }
        targetWind = windSpeed
        // While windChanging is false, currentWind jumps straight to the new speed.
        if (currentWind != windSpeed && !windChanging) {
            currentWind = windSpeed
        }
        setWindTarget(currentWind)
        refresh()
    }

    fun start() {
        setPlay(true)
        // Sets a per-tick step that raises the container alpha to 1 over computeLifeMs, counted in
        // unscaled tick delays.
        fadeStep = 1f / (computeLifeMs().toFloat() / (ticker.getDelay() / DebugFlags.scale))
    }

    fun stop() {
        if (!isTicking) {
            return
        }
        // At 0.005 per tick, a fully opaque smoke takes 200 ticks to fade out, after which
        // updateFade stops playback.
        fadeStep = -FADE_OUT_STEP
    }

    /**
     * Puff bitmaps are detached from the root and both lists emptied before the timer and wind
     * model are released.
     */
    override fun doBeforeChildrenDispose() {
        removeAllPuffs()
        ticker.dispose()
        ticker.onTick.remove(tickListener)
        windModel.changed.remove(::onGeneratorWindSpeedChange)
        windModel.dispose()
    }

    /**
     * Puffs are hidden and pooled, but their bitmaps remain children of the root.
     */
    fun clearPuffs() {
        val count = puffs.size
        for (index in 0 until count) {
            val puff = puffs[index]
            puff.hide()
            deadPuffs.add(puff)
        }
        puffs.clear()
    }

    /**
     * Pre-fills the scene by simulating one puff lifetime of ticks at full alpha with no fade.
     */
    fun populate() {
        clearPuffs()
        currentWind = targetWind
        alphaValue = 1f
        fadeStep = 0f
        lastSpawnMs = -1L
        refresh()
        var totalMs = computeLifeMs()
        val stepMs = ticker.getDelay()
        var ticks = MathUtils.toIntRoundedFloat(totalMs.toFloat() / stepMs.toFloat())
        // The simulation starts one lifetime in the past; for example, a 21000 ms life with 50 ms
        // ticks gives 420 ticks, stepping from currentMs − 21000 up to currentMs.
        totalMs = currentMs - totalMs
        // More than 500 ticks are cut to 200.
        if (ticks > 500) {
            ticks = 200
            Log2.logSevere("Smoke.populate(), too many ticks, n=$ticks")
        }
        for (index in 0 until ticks) {
            totalMs += stepMs
            updatePuffs2(totalMs)
        }
        if (puffs.size > 50) {
            Log2.logSevere("Smoke.populate(), too many puffs, n=" + puffs.size)
        }
    }

    fun setPlay(value: Boolean) {
        if (ticker.isRunning() == value) {
            return
        }
        // Enabling playback also spawns one puff at once when autoSpawn is on.
        ticker.setRunning(value)
        windModel.setEnabled(value)
        if (!value) {
            return
        }
        if (this.autoSpawn) {
            spawnPuff(this.currentMs)
        }
    }

    private fun spawnPuff(timeMs: Long) {
        // −1 stands for an unknown time and is replaced by the clock.
        val spawnMs = if (timeMs == -1L) Clock.currentTimeMs() else timeMs
        val puff = obtainPuff()
        puffs.add(puff)
        puff.start(spawnMs)
        // Here the previous y equals the current y, so the windLimit crossing can never hold; a
        // puff is dropped at spawn only through xRange, and only while windLimit is NaN.
        if (isInRange(puff, puff.y)) {
            puff.hide()
            puffs.removeAt(puffs.indexOf(puff))
            deadPuffs.add(puff)
        }
    }

    private fun updatePuffs2(timeMs: Long) {
        var count = puffs.size
        var index = 0
        // On removal, count is reduced instead of advancing index, so the element shifted into
        // this slot is not skipped.
        while (index < count) {
            val puff = puffs[index]
            val prevY = puff.y
            puff.update(timeMs)
            // prevY, taken before the move, lets isInRange detect a crossing of windLimit during
            // this tick.
            if (isInRange(puff, prevY)) {
                puff.hide()
            }
            if (puff.finished) {
                puffs.removeAt(index)
                deadPuffs.add(puff)
                count -= 1
            } else {
                index++
            }
        }

        if (!this.autoSpawn) return

        val nextSpawnMs = lastSpawnMs
        // lastSpawnMs holds the next spawn time, scheduled a random spawnRange delay ahead.
        if (nextSpawnMs == -1L || nextSpawnMs <= timeMs) {
            lastSpawnMs = timeMs + spawnRange.random().toLong()
            spawnPuff(timeMs)
        }
    }

    private fun stepWind() {
        // Wind moves by at most 1 per tick toward targetWind, except on ticks whose count is a
        // multiple of 5; when it already equals the target, the else branch leaves it unchanged.
        if (ticker.getTickCount() % 5 != 0) {
            val nextWind = this.currentWind
            val targetWind = this.targetWind
            if (nextWind < targetWind) {
                var updated = nextWind + 1f
                if (updated > targetWind) {
                    updated = targetWind
                }
                this.currentWind = updated
                setWindTarget(this.currentWind)
            } else {
                var updated = nextWind - 1f
                if (updated < targetWind) {
                    updated = targetWind
                }
                this.currentWind = updated
                setWindTarget(this.currentWind)
            }
            refresh()
        }
    }

    private fun updateFade(): Boolean {
        alphaValue += fadeStep
        // Alpha is clamped at 1, where the fade ends; reaching 0 stops the timer and tells onTick
        // to skip the rest of this tick.
        if (alphaValue > 1f) {
            alphaValue = 1f
            fadeStep = 0f
        } else if (alphaValue <= 0f) {
            setPlay(false)
            return true
        }
        alpha = alphaValue
        return false
    }

    private fun refresh() {
        updateSmokeParams()
        spawnCount = MathUtils.toIntRoundedFloat(speedFactor * 0.05f).toFloat()
        if (currentMs == -1L) {
            Log2.logSevere("updatePuffs(), currentMs instanceof undefined")
        }
        // Each live puff re-derives its timing, wind velocity and growth from the new values.
        for (index in puffs.indices) {
            puffs[index].onSmokeChange(currentMs)
        }
    }

    private fun setWindTarget(target: Float) {
        val absWind = Math.abs(target)
        val windRange = MathUtil.map(absWind, 0f, 5f, 2f, 0f)
        // Example: target 3 gives baseSpeed 4 and a curve of (1, 4); target −5 gives 0.
        val baseSpeed = Math.abs((5f + target) / 2f)
        val curve = WindInterpolator.QuadraticSpeedCurve(baseSpeed / 4f, baseSpeed)
        windModel.setValue(target)
        windModel.setRange(windRange)
        windModel.setCurve(curve)
        updateWindForce()
    }

    // True when the puff lies within xRange (if set) and has just risen above windLimit (if set)
    private fun isInRange(puff: Puff, previousY: Float): Boolean {
        val inXRange = xRange?.let { range ->
            puff.x >= range.min && puff.x <= range.max
        } ?: true
        // With neither xRange nor windLimit set, the last clause makes the result false.
        val inYRange = windLimit.isNaN() || previousY >= windLimit && puff.y < windLimit
        return inXRange && inYRange && (xRange != null || !windLimit.isNaN())
    }

    private fun onTick() {
        if (currentMs == -1L) {
            Log2.logSevere("motionTick(), currentMs is undefined")
        }
        currentMs += ticker.getDelay().toLong()
        // A finished fade-out stops playback, and the rest of this tick is skipped.
        if (!fadeStep.isNaN() && updateFade()) {
            return
        }
        if (windChanging) {
            stepWind()
        }
        updatePuffs2(currentMs)
    }

    private fun onGeneratorWindSpeedChange(event: Any?) {
        updateWindForce()
    }

    private fun updateWindForce() {
        val value = windModel.getValue()
        // Signed square of the wind: with windCoef 0.34, a value of 2 gives 1.36 and −2 gives
        // −1.36.
        windForce = value * Math.abs(value) * windCoef
    }

    private fun obtainPuff(): Puff {
        if (deadPuffs.size != 0) {
            // The most recently pooled puff is reused with its existing bitmap and texture.
            val puff = deadPuffs.removeAt(deadPuffs.size - 1)
            puff.finished = false
            return puff
        }
        val textureIndex = RandomUtils.lerpInt(0, puffSubTextures.size - 1)
        val puffBitmap = TextureBitmap(puffSubTextures[textureIndex])
        // The pivot sits at the centre, so scaling and rotation act around the middle of the
        // bitmap.
        puffBitmap.pivotX = puffBitmap.getWidth() / 2f
        puffBitmap.pivotY = puffBitmap.getHeight() / 2f
        val puff = Puff(puffBitmap, this)
        getRoot().addChild(puffBitmap)
        return puff
    }

    private fun computeLifeMs(): Long {
        // Hold time plus the seconds needed to drop by speedFactor − spawnCount at puffRate alpha
        // per second: lifeMs 1000, speedFactor 1, spawnCount 0 and puffRate 0.05 give 21000 ms.
        return (lifeMs + ((speedFactor - spawnCount) / puffRate) * 1000f).toLong()
    }

    /**
     * Both live and pooled puffs are detached.
     */
    private fun removeAllPuffs() {
        for (index in puffs.indices) {
            puffs[index].detach()
        }
        puffs.clear()
        for (index in deadPuffs.indices) {
            deadPuffs[index].detach()
        }
        deadPuffs.clear()
    }

    companion object {
        private const val FADE_OUT_STEP = 0.005f
    }
}
