// Stand-in for Google's App Indexing library (com.google.android.gms:play-services-appindexing),
// which can't be had here: written from the project's caller (app.debug.ReferrerAnalytics). It
// reads an "android-app://<package>/<scheme>/<host>/<path>" referrer the way the library does: the
// package is the uri's host, and any other uri is refused with IllegalArgumentException.
package com.google.android.gms.appindexing

import android.net.Uri

class AndroidAppUri private constructor(private val uri: Uri) {
    fun getPackageName(): String = checkNotNull(uri.host)

    companion object {
        @JvmStatic
        fun newAndroidAppUri(uri: Uri): AndroidAppUri {
            require(uri.scheme == "android-app") { "android-app scheme is required: $uri" }
            require(!uri.host.isNullOrEmpty()) { "Package name is empty: $uri" }
            return AndroidAppUri(uri)
        }
    }
}
