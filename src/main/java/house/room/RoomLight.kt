package house.room

import app.core.Log2 as Log
import app.time.DelayedSoundEvent
import app.time.NotificationLayoutConfig
import rs.lib.mp.event.EventDispatcher
import random.RandomSource

class RoomLight(private val room: SceneLayer) {

    companion object

    /**
     * Tells if the light in the room should be turned on; [changed] is fired
     * when it changes.
     */
    var lightOn: Boolean = false
        private set

    val isOn: Boolean
        get() = lightOn

    /** [changed] under the name room items listen to. */
    val onSwitch: EventDispatcher
        get() = changed

    /**
     * If true ignore night/dark check and always turn on the lights in this room.
     */
    @JvmField
    var forced = false

    /**
     * Time of day.
     */
    private var timeOfDay = 0f

    /**
     * Time after which it is night.
     */
    var timeSleep = 0f

    /**
     * Time after which it is day.
     */
    var timeWake = 0f

    /**
     * If true then the timer check will be ignored.
     */
    var ignoreTime = false

    /**
     * Delayed task that flips [chanceSucceeded] after [transitionEnd].
     */
    private var task: DelayedSoundEvent? = null

    /**
     * Tells if it is dark.
     */
    private var dark = false

    /**
     * True when sleep/wake times are not set or the time of day falls into their range.
     */
    private var outOfRange = false

    /**
     * Manually forced value.
     */
    private var forcedValue: Boolean = false

    /**
     * Tells if manually forced value is used.
     */
    private var isOverridden: Boolean = false

    /**
     * Tells when the light state changed for some reason such as being overridden
     * or changed by manual use.
     */
    var changed = EventDispatcher()

    /**
     * Light level below which the room is treated as "dark".
     */
    private var darkThreshold = 0.5f

    /**
     * Tells if the chance of turning on was succeeded. Needs to be recomputed
     * after chance setter invoked or duration expires.
     */
    private var chanceSucceeded: Boolean = true

    /**
     * Chance of dark room light randomly on.
     */
    private var chance = Float.NaN

    /**
     * Duration of one chance period.
     */
    private var duration = -1L

    /**
     * Delay until the current transition in {chanceSucceeded, !chanceSucceeded} ends.
     */
    private var transitionEnd = -1L

    /**
     * Room is dark but probably the light will turn on some time soon.
     */
    private val needsTask: Boolean
        get() = dark && !outOfRange && chance < 1f


    /**
     * Product of random number with duration.
     * Note that chanceSucceeded set from chance must be updated when this is called, make sure to set
     * chance first.
     */
    private fun computeDuration() {
        // Expected length of the current state scales with its probability: chance 0.3, duration
        // 10000, succeeded, random 0.5 gives 0.3*10000*0.5 = 1500.
        val dur = (if (chanceSucceeded) chance else 1 - chance) * duration * RandomSource.generator.nextFloat()
        transitionEnd = dur.toLong()
    }

    /**
     * Schedule update callback to the dark change status based on dark and chance values.
     */
    private fun scheduleTask() {
        // At most one event is pending; a later call keeps the existing delay.
        if (task != null) return

        task = room.house.eventQueue.addEvent(object : DelayedSoundEvent(transitionEnd) {
            override fun run(cancelled: Boolean) {
                task = null
                // A cancelled event leaves the state and its transition length as they were.
                if (cancelled) return
                chanceSucceeded = !chanceSucceeded
                // While the room is activated no new event is scheduled; the next updateTask call
                // schedules one.
                if (room.activated) {
                    return
                }
                computeDuration()
                update()
            }
        })
    }

    private fun updateTask() {
        val needsTask = needsTask
        // Nothing to do when the pending event already matches the need.
        if (task != null == needsTask) return
        if (needsTask) {
            scheduleTask()
        } else {
            // Task is non-null here, because the check above found it differs from needsTask,
            // which is false.
            room.house.eventQueue.removeEvent(task ?: error("Required value was null."))
        }
    }

    fun setDarkThreshold(value: Float) {
        darkThreshold = value
    }

    fun setForced(value: Boolean) {
        isOverridden = true
        forcedValue = value
        update()
    }

    /**
     * Sets time of day - a float in the range 0..24.
     */
    fun setTimeOfDay(value: Float) {
        timeOfDay = value
    }

    fun setChance(value: Float, duration: Long) {
        // Out-of-range values are only logged; they are still stored and used.
        if (value < 0 || value > 1) {
            Log.logSevere("chance is out of bounds, value=" + value)
        }
        chance = value
        this.duration = duration
        // Must be drawn before computeDuration, which reads chanceSucceeded.
        chanceSucceeded = RandomSource.generator.nextFloat() < chance
        computeDuration()
        updateTask()
    }

    /**
     * Recomputes [lightOn] from the light level, the time of day and the chance.
     */
    fun update() {
        // Out-of-range times are only logged; evaluation continues.
        if (timeOfDay < 0 || timeOfDay > 24 || timeOfDay.isNaN()) Log.logSevere(
            "RoomLight.update(), time is out of range, value=" + timeOfDay
        )

        if (timeSleep < 0 || timeSleep > 24) Log.logSevere(
            "RoomLight.update(), timeSleep is out of range, value=" + timeSleep
        )

        if (timeWake < 0 || timeWake > 24) Log.logSevere("RoomLight.update(), timeWake is out of range, value=" + timeWake)

        val lightLevel = room.house.lightLevel
        dark = lightLevel < darkThreshold
        // A NaN sleep or wake time always counts as out of range, even with ignoreTime set.
        outOfRange = timeWake.isNaN() || timeSleep.isNaN() || !ignoreTime && NotificationLayoutConfig.isHourInRange(
            timeOfDay, timeSleep, timeWake
        )

        // forced wins over darkness, time range and chance.
        var value = (dark && !outOfRange && chanceSucceeded) || forced
        // The override applies only at light level 0.7 or below. It fires changed every time it
        // applies, and fires again below if lightOn flips.
        if (isOverridden && lightLevel <= 0.7f) {
            value = forcedValue
            changed.fire(null)
        }

        if (lightOn != value) {
            lightOn = value
            changed.fire(null)
        }

        // Runs last because needsTask reads dark and outOfRange, which were just recomputed.
        updateTask()
    }
}
