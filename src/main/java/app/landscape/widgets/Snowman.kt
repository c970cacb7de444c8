/*
 * Shows a winter snowman sprite that loads only in winter while the particles report it visible,
 * gains parts through December, is re-tinted for snow on day and light changes, and blinks.
 * createSprite must run first: it builds the sleep monitor and the eye players and subscribes the
 * listeners that onDetaching removes. A one-shot timer replays both eye clips and re-arms itself
 * with a random delay, and the monitor's sleep and wake events stop or resume it.
 */
package app.landscape.widgets

import app.core.DebugFlags
import app.random.RandomUtils
import app.time.IsoDateUtils
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import app.time.TimeUtils
import app.time.Timer
import java.util.Calendar
import landscape.LandscapeDelta
import landscape2.SpriteItem
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAnimation as MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SpriteTree

class Snowman(
    name: String,
    filePath: String? = null
) : SpriteItem("landscape/share/snowman", name, filePath) {

    companion object SnowmanSettings {
        /**
         * Shared by all instances; when true the build-up step is pinned at 7, so every part shows
         * regardless of date.
         */
        private var forceFullSnowman: Boolean = false

        fun setForceFullSnowman(
            value: Boolean
        ) {
            forceFullSnowman = value
        }
    }

    private val blinkTimer = Timer(1000, 1)
    /**
     * Assigned only in createSprite, so earlier callers must not rely on it.
     */
    private lateinit var sleepMonitor: LocalTimeMonitor
    private var leftEyeBlinker: MovieClipPlayer? = null
    private var rightEyeBlinker: MovieClipPlayer? = null

    override fun onAttached2() {
        refreshSnowman()
    }

    override fun onDetaching() {
        blinkTimer.tickEvent.removeListener(blinkListener)
        blinkTimer.stop()
        sleepMonitor.stateChangedEvent.removeListener(sleepChangeListener)
        context2.particles.snowmanVisibleEvent.removeListener(seasonChangeListener)
    }

    override fun onDispose() {
        // Disposal can happen without createSprite ever running, hence the initialization check.
        if (::sleepMonitor.isInitialized) {
            sleepMonitor.dispose()
        }
        leftEyeBlinker?.dispose()
        leftEyeBlinker = null
        rightEyeBlinker?.dispose()
        rightEyeBlinker = null
        super.onDispose()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Season or date may have changed, so load state is recomputed before tinting and the
        // light check is skipped.
        if (delta.all || delta.day) {
            updateLoadState()
            updateSnowEffect()
            return
        }
        if (spriteNode == null) {
            return
        }
        if (delta.light) {
            updateSnowEffect()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        updateBlinkState()
    }

    /**
     * seasonChangeListener re-runs this gate whenever the particle system's snowman visibility
     * changes.
     */
    override fun isReadyToLoad(): Boolean {
        return attached && context2.day.seasonId == "winter" && context2.particles.isSnowmanVisible()
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer {
        val sprite = spriteTree.findDisplayObject("Snowman") as DisplayObjectContainer
        // Enters "sleep" at local time 20 and "wake" at 9.
        sleepMonitor = LocalTimeMonitor(context2.moment).apply {
            setEvents(
                arrayListOf(
                    LocalTimeEvent(20f, "sleep"),
                    LocalTimeEvent(9f, "wake")
                )
            )
        }
        context2.particles.snowmanVisibleEvent.addListener(seasonChangeListener)
        sprite.scaleX = spriteScale
        sprite.scaleY = spriteScale
        blinkTimer.tickEvent.addListener(blinkListener)
        sleepMonitor.stateChangedEvent.addListener(sleepChangeListener)

        val head = sprite.getChildByName("head") as DisplayObjectContainer
        val leftEye = head.getChildByName("leftEye") as MovieClip
        val rightEye = head.getChildByName("rightEye") as MovieClip
        // Base rate 30 divided by the debug scale and truncated, e.g. scale 1 gives 30 and scale 4
        // gives 7.
        val frameRate = (30f / DebugFlags.scale).toInt()
        leftEyeBlinker = MovieClipPlayer(leftEye).apply { setFrameRate(frameRate) }
        rightEyeBlinker = MovieClipPlayer(rightEye).apply { setFrameRate(frameRate) }
        return sprite
    }

    /**
     * Each tick replays both eye clips from their start up to frame 11 without looping, then
     * re-arms with a new random delay.
     */
    private val blinkListener = ObjectEventListener<Any?> { event ->
        (event as Timer)
        leftEyeBlinker?.let { player ->
            player.gotoStartFrame()
            player.setEndFrame(11)
            player.setPaused(true)
            player.setLoop(false)
            checkNotNull(rightEyeBlinker).run {
                gotoStartFrame()
                setEndFrame(11)
                setPaused(true)
                setLoop(false)
            }
        }
        randomizeBlinkInterval()
    }

    private val sleepChangeListener = ObjectEventListener<Any?> { event ->
        event as LocalTimeEvent
        applySleepState()
    }

    private val seasonChangeListener = ObjectEventListener<Any?> {
        updateLoadState()
    }

    init {
        setPseudoZ(20f)
    }

    private fun refreshSnowman() {
        if (spriteNode == null) {
            return
        }

        updateFeatureVisibility()
        updateSnowEffect()
        updateBlinkState()
    }

    private fun randomizeBlinkInterval() {
        // Between 1500 and 4000, truncated to a Long.
        val delay = RandomUtils.lerpFloat(1500f, 4000f).toLong()
        blinkTimer.setDelay(delay)
        blinkTimer.reset()
        blinkTimer.start()
    }

    private fun updateSnowEffect() {
        val sprite = spriteNode ?: return
        applyTint(sprite, pseudoZ, "snow")
    }

    private fun updateBlinkState() {
        if (spriteNode == null) {
            return
        }

        // Blinks only while the context is visible and the monitor is not in "sleep"; otherwise
        // the timer stops.
        val sleeping = sleepMonitor.currentState == "sleep"
        if (context2.isVisible() && spriteNode != null && !sleeping) {
            blinkTimer.start()
            return
        }

        blinkTimer.stop()
    }

    private fun updateFeatureVisibility() {
        val moment = context2.moment
        val nowMs = moment.localTime
        val month = TimeUtils.getMonth(nowMs)
        // Months here are zero-based, so this branch is December; the day count is measured to six
        // days before December 24, plus one, while any other month gives 7.
        val day = if (month + 1 == 12) {
            val timeZone = moment.timeZone
            var endDate = IsoDateUtils.currentCalendar().apply {
                clear()
                setTimeZone(TimeUtils.toTimeZone(timeZone))
                set(Calendar.YEAR, TimeUtils.getYear(nowMs))
                set(Calendar.MONTH, Calendar.DECEMBER)
                set(Calendar.DAY_OF_MONTH, 24)
            }
            // Forced or banner mode uses an uncleared calendar, keeping its current year and time
            // of day with only month and day set.
            if (forceFullSnowman || DebugFlags.bannersEnabled) {
                endDate = IsoDateUtils.currentCalendar().apply {
                    set(Calendar.MONTH, Calendar.DECEMBER)
                    set(Calendar.DAY_OF_MONTH, 24)
                }
            }
            // 518400000 ms is six days before the end date
            TimeUtils.daysBetween(nowMs, endDate.timeInMillis - 518400000L) + 1L
        } else {
            7L
        }
        // Clamps to 1..7, e.g. a day count of -3 gives 1 and 12 gives 7; forceFullSnowman skips
        // the date and gives 7.
        val step = minOf(7, maxOf(1, if (forceFullSnowman) 7 else day.toInt()))
        val sprite = checkNotNull(spriteNode)
        val head = sprite.getChildByName("head") as DisplayObjectContainer
        // Parts appear cumulatively: button2 at 2, head and button1 at 3, button3 at 4, eyes,
        // smile and hands at 5, nose at 6, hat at 7.
        sprite.getChildByName("button2").isVisible = step >= 2
        head.isVisible = step >= 3
        sprite.getChildByName("button1").isVisible = step >= 3
        sprite.getChildByName("button3").isVisible = step >= 4
        head.getChildByName("leftEye").isVisible = step >= 5
        head.getChildByName("rightEye").isVisible = step >= 5
        head.getChildByName("smile").isVisible = step >= 5
        sprite.getChildByName("leftHand").isVisible = step >= 5
        sprite.getChildByName("rightHand").isVisible = step >= 5
        head.getChildByName("nose").isVisible = step >= 6
        sprite.getChildByName("hat").isVisible = step >= 7
        applySleepState()
    }

    private fun applySleepState() {
        val sleeping = sleepMonitor.currentState == "sleep"
        val leftBlinker = leftEyeBlinker
        val rightBlinker = rightEyeBlinker
        // Eye players exist only after createSprite; until then blinking is simply stopped.
        if (leftBlinker == null || rightBlinker == null) {
            blinkTimer.stop()
            return
        }

        // Sleeping holds both eyes at frame 11, the frame a blink ends on, and stops the timer so
        // no blink overrides it.
        if (sleeping) {
            leftBlinker.let { player ->
                player.movieClip.gotoFrame(11)
                player.setPaused(false)
            }
            rightBlinker.let { player ->
                player.movieClip.gotoFrame(11)
                player.setPaused(false)
            }
            blinkTimer.stop()
            return
        }

        leftBlinker.gotoStartFrame()
        rightBlinker.gotoStartFrame()
        if (!blinkTimer.isRunning()) {
            blinkTimer.start()
        }
    }
}
