package app.flags

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager
import app.android.DeviceUtils
import app.core.ActivityProvider
import rs.lib.mp.event.EventDispatcher2

object ScreenManager {
    val screenEvents = EventDispatcher2()
    val resizeEvents = EventDispatcher2()
    /**
     * Screen-on and screen-off both fire screenEvents with no payload; listeners read isConnected
     * to tell which happened.
     */
    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (Intent.ACTION_SCREEN_ON == action) {
                screenEvents.fire()
                return
            }
            if (Intent.ACTION_SCREEN_OFF == action) {
                screenEvents.fire()
            }
        }
    }

    /**
     * Reads the default display's rotation fresh on each call.
     */
    fun getRotation(): Int {
        return (ActivityProvider.instance.context.getSystemService(
            Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    }

    val isConnected: Boolean
        get() = DeviceUtils.isScreenOn(ActivityProvider.instance.context)

    /**
     * Runs when the object is first accessed, and registers only while featureFlagF is on.
     */
    init {
        if (AppBuildInfo.featureFlagF) {
            val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            ActivityProvider.instance.context.registerReceiver(screenReceiver, intentFilter)
        }
    }




}
