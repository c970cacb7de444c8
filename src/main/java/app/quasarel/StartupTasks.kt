/*
 * Starts App Center with analytics, crash reporting and in-app distribution for the fragment's
 * application, then logs whether distribution is enabled once that is known.
 */
package app.quasarel

import app.core.Log2
import app.debug.MainFragment
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.AppCenter
import yo.lib.mp.model.StoreUtil

object StartupTasks {

    fun start() {
    }

    fun initAppCenter(fragment: MainFragment) {
        // Distribution is allowed for debuggable builds, set before AppCenter.start.
        Distribute.setEnabledForDebuggableBuild(true)
        AppCenter.start(
            fragment.requireActivity().getApplication(),
            StoreUtil.getMicrosoftAppcenterAppSecret(),
            Analytics::class.java,
            Crashes::class.java,
            Distribute::class.java
        )
        // The enabled flag arrives via a future and is logged when it completes.
        Distribute.isEnabled().thenAccept { enabled: Boolean? -> logDistributeEnabled(enabled) }
    }

    private fun logDistributeEnabled(enabled: Boolean?) {
        Log2.logInfo("Distribute enabled=$enabled")
    }
}
