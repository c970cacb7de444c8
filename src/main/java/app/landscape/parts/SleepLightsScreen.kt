/*
 * Shows a building's lit windows at night and hides them while the sleep schedule reports "sleep",
 * tinting the body and the window lights to the current light. A LocalTimeMonitor gets a
 * sleep-start event and a wake event, and they are set again whenever the MidnightWatcher reports
 * a new day; each state change calls updateLights. While the lights are shown and the part is
 * playing, a Timer randomly switches windows on and off and restarts itself with a new random
 * interval after each tick. onStart must run before onAttachSetup, because the monitors and timer
 * are lateinit and are only created there.
 */
package app.landscape.parts

import app.ambience.FireSmokeActor
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import app.time.MidnightWatcher
import app.time.Timer
import color.ColorTransform
import kotlin.random.Random
import landscape.LandscapeContext
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class SleepLightsScreen(name: String) : LandscapePart(name) {
    private lateinit var sleepMonitor: LocalTimeMonitor
    private lateinit var dateChangeMonitor: MidnightWatcher

    /**
     * A new day can switch between the weekday and weekend sleep hours, so the sleep times are set
     * again.
     */
    private val dateChangeListener = ObjectEventListener<Any?> { updateSleepTimes() }

    private val sleepChangeListener = ObjectEventListener<LocalTimeEvent> { updateLights() }

    override fun onDispose() {
        // The monitors and timer are only created in onStart, so touching them before then would
        // throw on the uninitialized lateinit properties.
        if (!started) {
            return
        }
        sleepMonitor.dispose()
        dateChangeMonitor.stop()
        switchLightTimer.tickEvent.removeListener(lightTimerListener)
    }

    private val lightColorTransform = ColorTransform.create()
    /**
     * Each tick reshuffles the windows and then sets a new random interval for the next tick.
     */
    private val lightTimerListener = ObjectEventListener<Timer> {
        randomizeWindows()
        restartLightTimer()
    }

    private fun restartLightTimer() {
        // Next switch happens after 60 to 180 seconds
        switchLightTimer.setInterval(((60 + Random.nextFloat() * 2 * 60).toLong()) * 1000)
        switchLightTimer.restart()
        // Restarting alone is not enough: this stops the timer again if the part is not playing or
        // the lights are hidden.
        updateLightTimer()
    }

    private fun randomizeWindows() {
        val content = dob as DisplayObjectContainer
        val light = content.getChildByName("lights_mc") as DisplayObjectContainer
        // Every listed window number gets its own 50% chance of being shown. lights_mc must hold
        // window1_mc to window6_mc, or the !! throws.
        for (array in windowGroups) {
            for (window in array) {
                val on = Random.nextFloat() < 0.5f
                light.getChildByNameOrNull("window${window}_mc")!!.isVisible = on
            }
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // A full delta reshuffles the windows and reapplies every tint. A light-only delta just
        // retints.
        if (delta.all) {
            randomizeWindows()
            onStartBody()
            return
        }
        if (delta.light) {
            updateBodyText()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        // Visibility changes whether the window timer should be running.
        updateLightTimer()
    }

    override fun onStart() {
        val moment = context2.moment
        sleepMonitor = LocalTimeMonitor(moment)
        dateChangeMonitor = MidnightWatcher(moment)
        // This first 1000 ms interval is replaced by restartLightTimer during onAttachSetup.
        val timer = Timer(1000L, 1)
        timer.tickEvent.addListener(lightTimerListener)
        switchLightTimer = timer
        val sparks = FireSmokeActor(700f)
        sparks.positionX = 153f
        sparks.positionY = 0f
        addChild2(sparks)
    }

    override fun onAttachSetup() {
        // The schedule is set before the listener is added, so the monitor already has both events
        // when it starts reporting.
        updateSleepTimes()
        sleepMonitor.stateChangedEvent.addListener(sleepChangeListener)
        dateChangeMonitor.dayChangeEvent.addListener(dateChangeListener)
        onStartBody()
        randomizeWindows()
        restartLightTimer()
    }

    override fun onDetach() {
        sleepMonitor.stateChangedEvent.removeListener(sleepChangeListener)
        switchLightTimer.stop()
        dateChangeMonitor.dayChangeEvent.removeListener(dateChangeListener)
    }

    private fun onStartBody() {
        updateBodyText()
    }

    private fun updateBodyText() {
        val label = CycleController.label(context2)
        applyTint(DisplayUtil.requireImageByPath(container, "body_mc"), 700f, label)
        updateLights()
    }

    private fun updateSleepTimes() {
        // The times are in hours: weekdays run 23.5 to 7, weekends 2 to 10.
        var start = 23.5f
        var end = 7f
        if (context2.day.isWeekend) {
            start = 2f
            end = 10f
        }
        val sleepEvents = ArrayList<LocalTimeEvent>()
        var sleep = "sleep"
        sleepEvents.add(LocalTimeEvent(start, sleep))
        // An empty state means awake. updateLights only checks for "sleep", so any other value
        // turns the lights on in the dark.
        sleep = ""
        sleepEvents.add(LocalTimeEvent(end, sleep))
        sleepMonitor.setEvents(sleepEvents)
    }

    private fun updateLightTimer() {
        val content = dob as DisplayObjectContainer
        var play = this.isPlaying()
        // If lights_mc is missing, only isPlaying() decides whether the timer runs.
        val light = content.getChildByNameOrNull("lights_mc") as DisplayObjectContainer?
        if (light != null) {
            play = play && light.isVisible
        }
        if (play) {
            switchLightTimer.start()
            return
        }
        switchLightTimer.stop()
    }

    private fun updateLights() {
        // Lights are on only when it is dark and the monitor is not in "sleep". Example: dark at 1
        // on a weekday falls inside 23.5 to 7, so the lights stay off.
        val night = context2.weather.isDark
        val content = dob as DisplayObjectContainer
        val light = content.getChildByName("lights_mc") as DisplayObjectContainer
        var on = false
        if (night) {
            on = sleepMonitor.currentState != "sleep"
        }
        if (on != light.isVisible) {
            light.isVisible = on
        }
        if (!on) {
            // While the lights are off the timer is stopped, so hidden windows don't keep
            // switching.
            switchLightTimer.stop()
            return
        }
        updateLightTimer()
        // This fills lightColorTransform for the "light" layer. Each window then gets the fixed
        // warm color combined with it, so the windows follow the scene's lighting.
        context2.renderLayer(lightColorTransform, 700f, "light")
        for (i in 0 until light.children.size) {
            val window = light.getChildAt(i)
            val windowColorTransform = window.requestColorTransform()
            ColorTransform.setColor(windowColorTransform, 0xffef7d)
            ColorTransform.combine(windowColorTransform, lightColorTransform, windowColorTransform)
            window.applyColorTransform()
        }
    }

    /**
     * Assigned in onStart and restarted or stopped by the timer, visibility and light logic.
     */
    private lateinit var switchLightTimer: Timer

    companion object {
        /**
         * Each inner array lists window numbers, which become child names such as "window3_mc".
         */
        private val windowGroups = arrayOf(intArrayOf(1), intArrayOf(2), intArrayOf(6), intArrayOf(3, 4, 5))
    }
}
