/*
 * Drives one house. It tints the house body from the scene light and adds a garland lamp for
 * working residents. The window light shows only at night while a LocalTimeMonitor, built on
 * attach from the resident's sleep and wake hours, reports "wake". Monitor state changes re-run
 * the light check, and the monitor is disposed on detach.
 */
package app.village4

import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import app.time.TimeUtils
import landscape.LandscapeDelta
import landscape2.LandscapePart
import lamp.LampSprite
import rs.lib.mp.event.ObjectEventListener

class ResidentSprite(name: String?, private val info: ResidentInfo) : LandscapePart(name) {
    /**
     * This is set only in onAttachSetup, so updateLight must not run before attach.
     */
    private lateinit var sleepMonitor: LocalTimeMonitor
    private val garland = LampSprite("garland_mc")
    private val sleepListener = object : ObjectEventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            updateLight()
        }
    }

    init {
        if (info.isWorking) {
            addChild(garland)
        }
    }

    private fun updateBody() {
        val bodyMc = container.getChildByNameOrNull("body_mc")
        // Without a body_mc child, the whole container is tinted and the light check is skipped.
        if (bodyMc == null) {
            applyGround(container, 200f)
            return
        }
        applyGround(bodyMc, 200f)
        updateLight()
    }

    private fun updateLight() {
        val lightMc = container.getChildByNameOrNull("light_mc") ?: return
        val isNight = context.weather.isDark
        // "wake" matches the state name given to the wake event in onAttachSetup.
        var isAwake = sleepMonitor.currentState == "wake"
        var lightOn = isNight && isAwake
        if ("tower" == info.tag) {
            val hour = TimeUtils.getHour(context.moment.localTime)
            // The tower also needs hour 7 or 1. For example, when dark and awake, hour 1 lights it
            // but hour 2 does not.
            lightOn = lightOn && (hour == 7 || hour == 1)
        }
        lightMc.isVisible = lightOn
        if (!lightOn) return
        applyTint(lightMc, 200f, "light")
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Astronomical moment changes also re-run the tint, along with full and light updates.
        if (delta.all || delta.light || delta.momentDelta?.astro == true) {
            updateBody()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
    }

    override fun onAttachSetup() {
        sleepMonitor = LocalTimeMonitor(context.moment)
        sleepMonitor.stateChangedEvent.add(sleepListener)
        sleepMonitor.setEvents(
            mutableListOf(
                LocalTimeEvent(info.sleepHour, "sleep"),
                LocalTimeEvent(info.wakeHour, "wake")
            )
        )
        // The tint and light are applied right away, so the house is correct before the first
        // update arrives.
        updateBody()
    }

    override fun onDetach() {
        sleepMonitor.stateChangedEvent.remove(sleepListener)
        sleepMonitor.dispose()
    }
}
