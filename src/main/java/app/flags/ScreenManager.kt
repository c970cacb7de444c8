package app.flags

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import app.android.DeviceUtils
import app.core.ActivityProvider
import rs.lib.mp.event.EventDispatcher2

/**
 * Follows the screen turning on and off through a broadcast receiver that the init block registers
 * the first time the object is used. Screen on fires onScreenStart and then screenEvents; screen
 * off fires onScreenStop and then screenEvents. Listeners on screenEvents therefore hear both
 * changes and need isScreenOn to tell them apart.
 */
object ScreenManager {
    /**
     * Fired for both screen on and screen off, after the specific event.
     */
    val screenEvents = EventDispatcher2()
    /**
     * Not fired anywhere in this object.
     */
    val resizeEvents = EventDispatcher2()
    /** The screen was turned on, or off. */
    val onScreenStart = EventDispatcher2()
    val onScreenStop = EventDispatcher2()
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_SCREEN_ON == action) {
                onScreenStart.fire()
                screenEvents.fire()
                return
            }
            if (Intent.ACTION_SCREEN_OFF == action) {
                onScreenStop.fire()
                screenEvents.fire()
            }
        }
    }

    /**
     * Returns the default display's rotation as one of the Surface.ROTATION_* constants.
     */
    fun getRotation(): Int {
        return (ActivityProvider.instance.context.getSystemService(
            Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }

    /**
     * Asks DeviceUtils directly rather than tracking the last broadcast.
     */
    val isConnected: Boolean
        get() = DeviceUtils.isScreenOn(ActivityProvider.instance.context)

    fun isScreenOn(): Boolean = isConnected

    init {
        if (AppBuildInfo.featureFlagF) {
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
            // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, not ones
            // declared in the manifest.
            ActivityProvider.instance.context.registerReceiver(screenReceiver, intentFilter)
        }
    }




}
