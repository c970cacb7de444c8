package yo.host

import android.app.Application
import android.content.res.Configuration
import app.core.ActivityProvider
import app.startup.Host

/**
 * The app's Application, named in the manifest: it hands itself to the Host, which starts the
 * model, the workers and the notifications.
 */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ActivityProvider.appName = "yo.app"
        ActivityProvider.application = this
        Host.onApplicationCreated(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Host.onConfigurationChanged(newConfig)
    }
}
