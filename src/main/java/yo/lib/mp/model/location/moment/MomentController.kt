/*
 * Moves a Moment's local time, either instantly or with a short animation, and handles the return
 * to live time. setTargetLocalTimeMs() uses the hour distance to choose between an instant set, a
 * jump followed by an animation, or a plain animation; the animator writes localTimeMs through the
 * property accessor. goLive() sets isLiveTransitionPending and animates to the start of today, and
 * the animation-end listener then calls moment.goLive() and fires onLiveTransitionStateChange. Any
 * local time before today's start is treated as a request to go live.
 */
package yo.lib.mp.model.location.moment

import app.time.TimeUtils
import animator.Animation
import animator.AnimationListenerAdapter
import animator.Animator
import animator.PropertyAccessor
import animator.Tweens
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.time.Moment
import kotlin.math.abs

class MomentController(val moment: Moment) {
    private var isDisposing = false
    var onLiveTransitionStateChange = EventDispatcher()
    var isLiveTransitionPending = false
        private set

    private val localTimeMsAnimator: Animator = Animator.create(
        moment,
        object : PropertyAccessor<Moment, Long>("localTimeMs") {
            override fun get(ob: Moment): Long = ob.localTimeMs
            override fun set(ob: Moment, value: Long) {
                ob.setLocalTimeMs(value)
            }
        }
    )

    private val localTimeMsAnimatorListener = object : AnimationListenerAdapter() {
        override fun onAnimationEnd(animation: Animation) {
            // After dispose() the listener returns at once, so a late end callback starts no live
            // transition.
            if (isDisposing) return
            val todayStartMs = TimeUtils.getTodayStartMs(moment.timeZone)
            // Also goes live when the animation finished at a time before today's start.
            if (isLiveTransitionPending || moment.localTimeMs < todayStartMs) {
                moment.goLive()
            }
            isLiveTransitionPending = false
            onLiveTransitionStateChange.dispatch(null)
        }
    }

    init {
        localTimeMsAnimator.setTicker(Tweens.defaultTicker())
        localTimeMsAnimator.addListener(localTimeMsAnimatorListener)
    }

    fun dispose() {
        isDisposing = true
        localTimeMsAnimator.cancel()
        localTimeMsAnimator.removeListener(localTimeMsAnimatorListener)
    }

    fun goLive() {
        if (moment.isLive()) return
        isLiveTransitionPending = true
        onLiveTransitionStateChange.dispatch(null)
        setTargetLocalTimeMs(TimeUtils.getTodayStartMs(moment.timeZone))
    }

    fun setInstantLocalTimeMs(value: Long) {
        localTimeMsAnimator.cancel()
        // Example: a value one minute before today's start in the moment's time zone makes the
        // moment live instead of setting that time.
        if (value < TimeUtils.getTodayStartMs(moment.timeZone)) {
            moment.goLive()
            return
        }
        moment.setLocalTimeMs(value)
    }

    fun setInstantMoment(moment: Moment) {
        // When the source is live, this moment is made live instead of copying the source's local
        // time.
        if (moment.isLive()) {
            this.moment.goLive()
            return
        }
        setInstantLocalTimeMs(moment.localTimeMs)
    }

    fun setTargetLocalTimeMs(value: Long) {
        if (localTimeMsAnimator.isRunning()) {
            localTimeMsAnimator.cancel()
        }
        // Integer division truncates toward zero, so a gap of 59 minutes gives 0 and a gap of
        // minus 90 minutes gives -1.
        val diffHours = (value - moment.localTimeMs) / 3600000L
        if (abs(diffHours) < 1L) {
            // If a live transition is pending, a target within the hour ends it at once: go live,
            // clear the flag and notify listeners.
            if (!isLiveTransitionPending) {
                setInstantLocalTimeMs(value)
            } else {
                moment.goLive()
                isLiveTransitionPending = false
                onLiveTransitionStateChange.dispatch(null)
            }
            return
        }
        // Gaps of 1 to 12 hours animate directly. Example: goLive() from a moment three days ahead
        // gives diffHours -72, so the time jumps to today's start plus 12 hours, the remaining 12
        // hours animate over 350 ms, and the end listener then goes live.
        if (abs(diffHours) > 12L) {
            // jump to 12 hours before the target, animate the rest
            val shiftHours = if (diffHours < 0) -12L else 12L
            val offsetMs = shiftHours * 3600000L
            setInstantLocalTimeMs(value - offsetMs)
        }
        localTimeMsAnimator.setTargetValue(value)
        localTimeMsAnimator.setDuration(350L)
        localTimeMsAnimator.start()
    }

    fun setTargetMoment(moment: Moment) {
        setTargetLocalTimeMs(moment.localTimeMs)
    }
}
