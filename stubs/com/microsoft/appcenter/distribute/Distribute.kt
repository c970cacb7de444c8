// Stand-in for the App Center in-app update service (the SDK is not available to this build).
// Written from its caller (app.quasarel.StartupTasks): the service never runs, so isEnabled()
// answers false.
package com.microsoft.appcenter.distribute

import com.microsoft.appcenter.utils.async.AppCenterFuture

class Distribute private constructor() {
    companion object {
        @JvmStatic
        fun setEnabledForDebuggableBuild(enabled: Boolean) {
        }

        @JvmStatic
        fun isEnabled(): AppCenterFuture<Boolean> = AppCenterFuture(false)
    }
}
