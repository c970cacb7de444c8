/*
 * Tracks how many activities are started and resumed, using the application's lifecycle callbacks,
 * and folds the two counts into one of three states: background, visible or landscape/foreground.
 * Each start, stop, resume and pause callback adjusts a count and then calls updateState.
 * updateState recomputes the state and fires stateChangedEvent only when the state changes.
 * Callbacks that would push a count below zero, or leave activities resumed with none started, are
 * passed to DebugFlags instead of being applied as they are.
 */
package app.startup

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.util.Log
import app.core.DebugFlags
import rs.lib.mp.event.EventDispatcher2

class ActivityTracker: Application.ActivityLifecycleCallbacks {
    /**
     * Both counts must stay at zero or above; updateState throws a RuntimeException if either goes
     * negative.
     */
    private var startedCount = 0
    private var resumedCount = 0
    /**
     * Starts as background, and listeners read it after stateChangedEvent fires.
     */
    var state: Int = Companion.STATE_BACKGROUND
    var stateChangedEvent = EventDispatcher2()

    override fun onActivityPaused(activity: Activity) {
        log("paused, Activity=" + activity)
        val model = Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE
        // A pause with nothing counted as resumed is reported, and resumedCount stays at zero
        // instead of going to -1.
        if (resumedCount == 0) {
            val message = "paused(), myResumed=0, model=" + model
            DebugFlags.assertAction(message)
        } else {
            resumedCount--
        }
        updateState()
    }

    override fun onActivityResumed(activity: Activity) {
        log("resumed, Activity=" + activity)
        resumedCount++
        updateState()
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        updateState()
        log("started, Activity=" + activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        log("stopped, Activity=" + activity)
        // When the last started activity stops while some are still counted as resumed, the
        // resumed count is reset to zero so computeState sees background, not an impossible mix.
        if (startedCount == 0 && resumedCount > 0) {
            val message="started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE;
            DebugFlags.assertWithLabel("stopped(), started=0, resumed>0", message)
            resumedCount = 0
        }
        updateState()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    private fun log(message: String) {
        Log.d("ActivityLifecycle", message)
    }

    private fun updateState() {
        if (resumedCount < 0) throw RuntimeException("resumed < 0")
        if (startedCount < 0) throw RuntimeException("started < 0")
        val newState = computeState()
        // No event fires when the state is unchanged, for example when a second activity resumes
        // while another is already resumed.
        if (this.state == newState) return
        this.state = newState
        log("change, this.state=" + stateName(this.state))
        stateChangedEvent.fire()
    }

    /**
     * Trace for one activity: starting it gives started=1, resumed=0, so visible. Resuming it
     * gives 1 and 1, so landscape/foreground. Pausing it returns to visible, and stopping it gives
     * 0 and 0, so background.
     */
    private fun computeState(): Int {
        if (startedCount == 0 && resumedCount == 0) {
            return Companion.STATE_BACKGROUND
        }
        if (resumedCount > 0) {
            if (startedCount == 0) {
                val message = "started=0 and resumed=" + resumedCount
                error(message)
            }
            return Companion.STATE_FOREGROUND_LANDSCAPE
        }
        if (startedCount <= 0) {
            throw IllegalStateException("started=" + startedCount + ", resumed=" + resumedCount)
        }
        return Companion.STATE_VISIBLE
    }

    /**
     * Throws for any value other than the three state constants.
     */
    fun stateName(state: Int): String {
        return when (state) {
            Companion.STATE_FOREGROUND_LANDSCAPE -> "landscape/foreground"
            Companion.STATE_VISIBLE -> "visible"
            Companion.STATE_BACKGROUND -> "background"
            else -> throw IllegalStateException("Unexpected state=" + state)
        }
    }

    companion object {
        private var STATE_FOREGROUND_LANDSCAPE = 1
        private var STATE_VISIBLE = 2
        var STATE_BACKGROUND = 3
        /** The state with an activity resumed, as Java callers compare it. */
        @JvmField
        val FOREGROUND = STATE_FOREGROUND_LANDSCAPE
    }
}
