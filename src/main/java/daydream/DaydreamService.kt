package daydream

import android.content.Intent
import android.view.View
import app.core.Clock
import app.storage.PermissionCallback
import app.quasarel.QuasaRelBase
import yo.activity.MainActivity
import yo.daydream.YoDreamService

class DaydreamService(service: YoDreamService, androidView: View) :
    QuasaRelBase(service, androidView, "daydream") {
    /**
     * Stored in a field so the exact same lambda instance can be removed in onDispose. Dreaming
     * starts right after the window is attached, before the window has preloaded; the preload
     * ends with its own refresh.
     */
    private val refreshListener: () -> Unit = { if (isPreloaded) doRefresh() }
    private val service: YoDreamService = service

    init {
        appState = 2
        service.refreshSignal.add(refreshListener)
    }

    // Every permission is reported as granted without asking.
    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        // Returns one result regardless of how many permissions were asked for.
        callback.onResult(intArrayOf(0))
    }

    override fun initializeHost() {
        val mainThread = Clock.mainThreadInstance()
        // Posted rather than called directly so the launch happens after host initialisation
        // returns.
        mainThread.post { launchMainActivity() }
    }

    override fun onSplashStateChanged(state: Int) {}

    // A dream has no home button.
    override fun doHandleHomeButtonPress() {}


    override fun onDispose() {
        service.refreshSignal.remove(refreshListener)
        super.onDispose()
    }

    fun launchMainActivity() {
        val intent = Intent()
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a
        // non-activity context.
        intent.setFlags(268435456)
        intent.setClass(service, MainActivity::class.java)
        service.startActivity(intent)
        // The dream ends as soon as the main activity is started.
        service.finish()
    }
}
