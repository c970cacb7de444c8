/*
 * Keeps the location and moment a widget selection shows, and tells listeners through changeEvent
 * after each change. update stores the values and fires at once. It then arms minuteTimer when the
 * moment is not live, and twoMinuteTimer when the location is not "#home". When minuteTimer fires,
 * it clears the sparse values and returns the moment to live time. When twoMinuteTimer fires, it
 * moves back to home in that location's time zone.
 */
package app.location4

import android.util.SparseIntArray
import app.startup.Host
import app.startup.MomentChangeEvent
import app.time.Timer
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.LocationInfoCollection

class WidgetSelectionController {
    @JvmField
    var changeEvent: EventDispatcher = EventDispatcher()

    var locationId: String? = "#home"
        private set

    val moment: Moment = Moment()

    private val sparseValues = SparseIntArray()
    private val minuteTimer: Timer = Timer(60000, 1)
    private val twoMinuteTimer: Timer = Timer(120000, 1)

    // Clears the stored values and returns the moment to live time
    private val resetListener: (Timer) -> Unit = { _ ->
        sparseValues.clear()
        moment.goLive()
        fireUpdateEvent()
    }

    // Switches back to the home location in live time
    private val homeListener: (Timer) -> Unit = homeListener@{ _ ->
        if ("#home" == this.locationId) return@homeListener

        this.locationId = "#home"
        // The !! throws if the manager cannot resolve "#home". The time zone is read from the
        // resolved id's info, so the moment follows the home location's clock.
        val id = Host.model.locationManager.resolveId(this.locationId)!!
        val info = LocationInfoCollection.get(id)

        sparseValues.clear()
        moment.timeZone = info.timeZone
        moment.goLive()
        fireUpdateEvent()
    }

    init {
        minuteTimer.event.add(resetListener)
        twoMinuteTimer.event.add(homeListener)
    }

    private fun fireUpdateEvent() {
        val event: MomentChangeEvent = MomentChangeEvent(this.locationId, this.moment)
        changeEvent.fire(event)
    }

    /**
     * An index that was never put, or was cleared by either timer, reads as 0.
     */
    fun getSparseValue(index: Int): Int {
        return sparseValues.get(index, 0)
    }


    fun putSparseValue(index: Int, value: Int) {
        sparseValues.put(index, value)
    }

    fun update(locationId: String?, moment: Moment) {
        this.locationId = locationId
        this.moment.assign(moment)
        fireUpdateEvent()
        // This checks the passed moment, not the copy. Stopping before starting makes each
        // non-live update begin the countdown again from the full delay.
        if (!moment.isLive()) {
            minuteTimer.stop()
            minuteTimer.start()
        } else {
            if (minuteTimer.isRunning()) minuteTimer.reset()
        }

        // This compares the new locationId, so every update away from home pushes the switch back
        // to home further out.
        if ("#home" != locationId) {
            twoMinuteTimer.stop()
            twoMinuteTimer.start()
        } else {
            if (twoMinuteTimer.isRunning()) twoMinuteTimer.reset()
        }
    }

    companion object {
    }
}
