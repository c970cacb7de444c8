/*
 * Routes activity results either to a listener registered for their request code or to the
 * one-shot resultEvent for the controller's own code. It also launches activities for result from
 * a fragment or an activity. The host must forward its onActivityResult calls here. A registered
 * listener takes precedence over resultEvent even for the controller's own code. resultEvent is
 * cleared after each dispatch, so subscribers must add themselves again before each launch.
 */
package app.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.SparseArray
import android.widget.Toast
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import v4.Logger

class ActivityResultController {
    @JvmField
    var resultEvent: EventDispatcher = EventDispatcher()
    /**
     * Code used by startForActivity and startWithDefaultCode, and the only code that can reach
     * resultEvent; the Int constructor replaces the initial value.
     */
    private var requestCode = 50
    /**
     * Listeners keyed by request code; registering a code again replaces the earlier listener, and
     * entries stay until reset.
     */
    private val listeners = SparseArray<ObjectEventListener<ActivityResult>>()

    /**
     * success is true only when resultCode equals Activity.RESULT_OK, so RESULT_CANCELED, for
     * example, gives false.
     */
    class ActivityResult {
        @JvmField
        var success: Boolean = false
        @JvmField
        var data: Intent? = null
        @JvmField
        var args: Array<out Any> = arrayOf()
        @JvmField
        var requestCode = 0
        @JvmField
        var resultCode = 0
    }

    constructor()

    constructor(requestCode: Int) {
        this.requestCode = requestCode
    }

    private fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?, args: Array<out Any>) {
        val event = createResult(requestCode, resultCode, data, args)
        resultEvent.dispatch(event)
        // Clearing right after dispatch makes each resultEvent subscription one-shot, so a
        // listener added before a launch is not called again on later results.
        resultEvent.clear()
    }

    fun reset() {
        resultEvent.clear()
        listeners.clear()
    }

    /**
     * Returns true when handled and false for other codes, so the caller can pass those on. Null
     * args become an empty array before any listener sees them.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, args: Array<out Any>? = null): Boolean {
        Logger.debug(TAG, "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data)
        val resultArgs: Array<out Any> = args ?: arrayOf()
        if (listeners[requestCode] != null) {
            listeners[requestCode]?.onEvent(createResult(requestCode, resultCode, data, resultArgs))
            return true
        }
        if (requestCode != this.requestCode) return false
        dispatchResult(requestCode, resultCode, data, resultArgs)
        return true
    }

    fun registerListener(requestCode: Int, listener: ObjectEventListener<ActivityResult>) {
        listeners.put(requestCode, listener)
    }

    fun startForFragment(requestCode: Int, fragment: Fragment, intent: Intent) {
        Logger.debug(TAG, "start: code=%d, %s", requestCode, intent)
        try {
            fragment.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
            // Gives for example "No activity or application found to handle:
            // android.intent.action.VIEW", or "... the intent" when the intent has no action.
            val message = ("No activity or application found to handle"
                    + (if ((intent.action != null)) ": " + intent.action else " the intent"))
            Toast.makeText(fragment.activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the controller's own request code, so the result reaches resultEvent unless a listener
     * is registered for that same code.
     */
    fun startForActivity(activity: Activity, intent: Intent) {
        Logger.debug(TAG, "start: code=%d, %s", requestCode, intent)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
            Toast.makeText(activity, "No activity or application found to handle"
                    + (if ((intent.action != null)) ": " + intent.action else " the intent"), Toast.LENGTH_SHORT).show()
        }
    }

    fun startWithDefaultCode(fragment: Fragment, intent: Intent) {
        startForFragment(requestCode, fragment, intent)
    }

    companion object {
        private const val TAG = "ActivityResultController"

        private fun createResult(requestCode: Int, resultCode: Int, data: Intent?, args: Array<out Any>): ActivityResult {
            val result = ActivityResult()
            result.requestCode = requestCode
            result.data = data
            result.success = Activity.RESULT_OK == resultCode
            result.args = args
            result.resultCode = resultCode
            return result
        }
    }
}
