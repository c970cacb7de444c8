/*
 * Extension functions on Activity that set its lock-screen behaviour: dismissing the keyguard,
 * showing over it and turning the screen on. Each one picks the newer Activity or KeyguardManager
 * call on recent API levels, or the deprecated window flag on older ones. A separate helper opens
 * a URI in another app.
 */
package app.ui

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.telemetry.CrashReporting
import i18n.Strings

fun Activity.dismissKeyguard() {
    // From API 26 the system is asked to dismiss the keyguard, with no callback; older versions
    // use the window flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

fun Activity.clearDismissKeyguard() {
    // Only clears the window flag, so it undoes only the pre-26 branch of dismissKeyguard.
    @Suppress("DEPRECATION")
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.disableShowWhenLocked() {
    // The show-when-locked and turn-screen-on methods exist from API 27; below that the matching
    // window flags are toggled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.enableShowWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }
}

fun Activity.disableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.enableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.openUri(uri: Uri) {
    // Starts the viewer in a new task. If no app can handle the URI, it shows a short localized
    // error toast and reports the exception instead of throwing.
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setData(uri)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Strings.get("Error"), Toast.LENGTH_SHORT)
            .show()
        CrashReporting.recordException(e)
    }
}
