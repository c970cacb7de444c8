/*
 * Decides whether the winter snowman and the holiday garlands should be shown for the landscape's
 * current location and moment, and announces each change through its own dispatcher. The
 * constructor subscribes to the context's change event and computes both flags at once. After
 * that, any change marked all or day recomputes them. Callers read the flags through the getters
 * and must call dispose to drop the subscription.
 */
package app.seasonal

import app.time.TimeUtils
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

class LampSource(private val context: LandscapeContext) {
	private var snowmanVisible = false
	private var garlandsVisible = false
	val snowmanVisibleEvent = EventDispatcher()
	val garlandsVisibleEvent = EventDispatcher()

	private val contextListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			val de = event as DeltaEvent
			val delta = de.delta as LandscapeDelta
			// Other kinds of delta leave both flags untouched.
			if (delta.all || delta.day) {
				this@LampSource.updateVisibility()
			}
		}
	}

	init {
		context.changeEvent.addListener(contextListener)
		updateVisibility()
	}

	fun dispose() {
		context.changeEvent.removeListener(contextListener)
	}

	fun isSnowmanVisible(): Boolean {
		return this.snowmanVisible
	}

	fun isGarlandsVisible(): Boolean {
		return this.garlandsVisible
	}

	fun updateVisibility() {
		// Without location info the previous flags stay as they are, so both start false until
		// info is available.
		if (context.location.info == null) {
			return
		}
		val visible = context.isVisible()
		val time = context.moment.localTime
		val snowmanlit2 = SeasonDates.winterStart()
		var lightsOffDate = SeasonDates.garlandsEnd()
		val snowmanlit3 = SeasonDates.winterEnd()
		// Locations flagged as CIS use their own garland end date, so garlands may stay up for a
		// different span there.
		if (checkNotNull(context.location.info).isCis) {
			lightsOffDate = SeasonDates.cisGarlandsEnd()
		}
		val timeLaterThanSnowmanLineOn = TimeUtils.compare(time, snowmanlit2, false) >= 0
		val timeBeforeLightsLineOff = TimeUtils.compare(time, lightsOffDate, false) <= 0
		val timeBeforeSnowmanLineOn = TimeUtils.compare(time, snowmanlit3, false) <= 0
		val winter = context.day.seasonId == "winter"
		// The OR means the snowman shows at or after winter start, or at or before winter end, but
		// only while the day's season id is "winter"; forceVisible overrides all of this.
		var snowmanVisible = visible && winter && (timeLaterThanSnowmanLineOn || timeBeforeSnowmanLineOn)
		if (forceVisible) snowmanVisible = true
		// Listeners are told only when the value actually changes, so repeated updates with the
		// same result fire nothing.
		if (this.snowmanVisible != snowmanVisible) {
			this.snowmanVisible = snowmanVisible
			val e = Event("snowmanVisibleChange")
			this.snowmanVisibleEvent.fire(e)
		}
		// Garlands skip the season check and use the garland end date instead of winter end.
		var garlandsVisible = visible && (timeLaterThanSnowmanLineOn || timeBeforeLightsLineOff)
		if (forceVisible) garlandsVisible = true;
		if (this.garlandsVisible != garlandsVisible) {
			this.garlandsVisible = garlandsVisible
			val e = Event("garlandsVisibleChange")
			this.garlandsVisibleEvent.fire(e)
		}
	}

	companion object {
		// Shows the snowman and garlands regardless of date, season and visibility.
		@JvmField
		var forceVisible = false

		/** Today, in the device's time, lies in the New Year season: from winter start until the garlands come down. */
		@JvmStatic
		val isNewYear: Boolean
			get() {
				val now = TimeUtils.nowLocal()
				return forceVisible || TimeUtils.compare(now, SeasonDates.winterStart(), false) >= 0 ||
					TimeUtils.compare(now, SeasonDates.garlandsEnd(), false) <= 0
			}
	}
}
