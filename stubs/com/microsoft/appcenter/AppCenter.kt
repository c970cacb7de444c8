// Stand-in for the App Center SDK entry point (the SDK is not available to this build). Written
// from its caller (app.quasarel.StartupTasks): start() records nothing and starts no service.
package com.microsoft.appcenter

import android.app.Application

object AppCenter {
    @JvmStatic
    fun start(application: Application, appSecret: String?, vararg services: Class<*>) {
    }
}
