/*
 * Computes sun and moon positions for a MomentModel's location and time, lazily and on demand.
 * invalidate() marks the result stale and flags the model's delta as astro. apply() recomputes
 * through MoonEphemeris only when the result is stale, and isNight() calls apply() first. While
 * enabled, the object invalidates itself on location and moment changes; while it is also live
 * tracking, a timer repeats the invalidate-and-apply cycle every PLANETS_UPDATE_DELAY ms.
 * sunMoonState is first assigned when isEnabled becomes true, so it can't be read before that.
 */
package yo.lib.mp.model.location.moment

import app.time.Timer
import astro.AngleUtils
import astro.HorizonOffset
import astro.MoonEphemeris
import astro.ViewState
import text.CharClass
import app.core.Clock
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment

class MomentAstro(private val momentModel: MomentModel) {
   companion object {
       private const val PLANETS_UPDATE_DELAY = 5000L
   }

       private var _isEnabled = false
       var isEnabled: Boolean
           get() = _isEnabled
           set(value) {
               if (this._isEnabled == value) return
               _isEnabled = value
               validateLiveTimer()
               if (!value) {
                   momentModel.location.onChange.remove(onLocationChange)
                   momentModel.moment.onChange.removeListener(onMomentChange)
                   return
               }

               // Binds sunMoonState to the object the computer holds as moonInfo at this point;
               // validate() does not reassign it.
               sunMoonState = sunMoonStateComputer.moonInfo
               invalidate()

               momentModel.location.onChange.add(onLocationChange)
               momentModel.moment.onChange.addListener(onMomentChange)
           }
       private var _isLiveTracking = false
       var isLiveTracking: Boolean
           get() = _isLiveTracking
           set(value) {
               if (this._isLiveTracking == value) return
               _isLiveTracking = value
               validateLiveTimer()
           }

    private var isValid = false
    lateinit var sunMoonState: ViewState
    private val sunMoonStateComputer by lazy { MoonEphemeris() }
    /**
     * When set to a number, it replaces the computed sun altitude after each recomputation.
     */
    private var debugSunElevation = Float.NaN
    private var liveTimer: Timer? = null

    private val onLocationChange: (DeltaEvent) -> Unit = { _ ->
        this.invalidate()
    }

    private val onMomentChange = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            this@MomentAstro.invalidate()
        }
    }

    private val onLiveTick = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            // Recomputes through the model's apply(), then asks the current thread controller's
            // deferrer to run its apply pass; checkNotNull throws if the thread has no controller.
            invalidate()
            momentModel.apply()
            checkNotNull(Clock.getThreadController()).deferrer.scheduleApply()
        }
    }

    private fun validate() {
        // Without location info nothing is computed, yet apply() still marks the state valid, so
        // it stays as it was until the next invalidate().
        val info = this.momentModel.location.info ?: return
        val time = momentModel.moment.gmt
        sunMoonStateComputer.setTime(time)
        sunMoonStateComputer.computeMoonInfo(info.earthPosition)

        if (!debugSunElevation.isNaN()) {
            sunMoonState.startPoint.altitude = debugSunElevation.toDouble()
        }

        (liveTimer)?.let{
             it.stop()
             if (!momentModel.moment.isLive()) return
             it.start()
        }
    }

    private fun validateLiveTimer() {
        val needTimer = _isEnabled && this.isLiveTracking
        // Example: enabled with tracking off and no timer gives false == false, so nothing
        // changes. Turning tracking on creates a timer, which validate() starts later if the
        // moment is live.
        if ((liveTimer != null) == needTimer) return
        if (!needTimer) {
            checkNotNull(liveTimer).onTick.removeListener(onLiveTick)
            liveTimer!!.stop()
            liveTimer = null
            return
        }
        val timer = Timer(PLANETS_UPDATE_DELAY)
        liveTimer = timer
        timer.onTick.addListener(onLiveTick)
    }

    fun apply() {
        if (isValid) return
        validate()
        isValid = true
    }

    fun dispose() {
        this.isEnabled = false
    }

    fun invalidate() {
        isValid = false
        this.momentModel.requestDelta().astro = true
    }

    fun isNight(): Boolean {
        apply()
       return this.sunMoonState.startPoint.altitude < 0
    }

    fun isSunRising(): Boolean {
        // Reads the computer's last result without calling apply(), so it can be stale.
        return AngleUtils.isRising(sunMoonStateComputer.moonInfo.startPoint)
    }

    fun isSunsetWatchingTime(): Boolean {
        val point = this.sunMoonStateComputer.moonInfo.startPoint

        // True only while the sun is not rising and its altitude lies strictly between the
        // civilianTwilight and sunsetWatchingStart offsets.
        if (!isSunRising() &&
            point.altitude < HorizonOffset.VALUES.getValue("sunsetWatchingStart").toDouble() &&
            point.altitude > HorizonOffset.VALUES.getValue("civilianTwilight").toDouble()
        ) {
            return true
        }
        return false
    }

    override fun toString(): String {
        // Guards the lateinit state, which stays unset until the first enable.
        if (!this::sunMoonState.isInitialized) return "null"
        var s = CharClass.sanitize(this.sunMoonState.startPoint.toString())
        s = "sun \n" + s
        s += "\nmoon \n" + CharClass.sanitize("${this.sunMoonState.endPoint}\nphase ${this.sunMoonState.damping}\ngrows ${this.sunMoonState.enabled}")
        return s
    }
}
