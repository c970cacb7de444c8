// Stand-in for the Firebase core, which can't be had here: written from the project's callers
// (app.remoteconfig.RemoteConfigService). It keeps the application context for the other
// stand-ins and connects to nothing.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            return app ?: FirebaseApp(context.applicationContext ?: context).also { app = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(app) { "FirebaseApp is not initialized" }

        internal fun contextOrNull(): Context? = app?.applicationContext
    }
}
