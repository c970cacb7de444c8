package app.debug

import android.content.Intent

object NotificationIntents {
  const val TITLE_KEY = "title"

  const val MESSAGE_KEY = "message"

  const val ID_KEY = "id"

  const val ORIGIN_KEY = "origin"

  /**
   * Whether the intent is a main launch that came from a Firebase notification.
   */
  @JvmStatic
  fun isFirebaseNotification(intent: Intent): Boolean {
    // Both the main action and the Firebase origin extra are required; a missing extra gives
    // false.
    return Intent.ACTION_MAIN == intent.action && FIREBASE_ORIGIN == intent.getStringExtra(
      ORIGIN_KEY
    )
  }

  const val FIREBASE_ORIGIN = "firebase-notification"
}
