// Stand-in for Firebase Cloud Messaging's service base (firebase-messaging is not available to this
// build). Written from its caller (YoFirebaseMessagingService). No messaging connection exists, so
// no message and no token is ever delivered to it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
