package yo.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.startup.Host

import v4.Logger

class WidgetUpdateService : Service() {
    override fun onDestroy() {
        Logger.info("WidgetUpdateService.onDestroy()")
    }

    /**
     * START_STICKY asks the system to restart the service after it is killed (with no intent); each
     * start refreshes all widgets.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.info("WidgetUpdateService.onStartCommand(), startId=$startId")
        Host.getMainController().updateAllControllers()
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
