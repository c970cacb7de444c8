// Stand-in for a Firebase Cloud Messaging message (firebase-messaging is not available to this
// build). Written from its callers (YoFirebaseMessagingService, MessageDispatchTask): the data
// payload and the notification part with its title, body and sound name.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {
    class Notification(val title: String?, val body: String?, val sound: String?)
}
