/*
 * Creates activity and broadcast PendingIntents and adds FLAG_IMMUTABLE to the caller's flags on
 * Android 12 and later. Earlier versions get the flags unchanged.
 */
package app.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

object PendingIntents {
@JvmStatic fun getActivityPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    // Same as the options variant, with no options Bundle.
    return getActivityPendingIntentWithOptions(
        context = context,
        requestCode = requestCode,
        intent = intent,
        flags = flags,
        options = null,
    )
}

@JvmStatic fun getActivityPendingIntentWithOptions(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
    options: Bundle?,
): PendingIntent {
    // The OR keeps every caller flag and adds immutability, so FLAG_UPDATE_CURRENT becomes
    // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE.
    @Suppress("WrongConstant")
    val newFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12 and above: mark the intent immutable
        flags or PendingIntent.FLAG_IMMUTABLE
    } else flags

    return PendingIntent.getActivity(context, requestCode, intent, newFlags, options)
}

@JvmStatic fun getBroadcastPendingIntent(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent {
    val newFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags or PendingIntent.FLAG_IMMUTABLE else flags
    return PendingIntent.getBroadcast(context, requestCode, intent, newFlags)
}

/**
 * Uses the same flags as getBroadcastPendingIntent but keeps the result nullable, because
 * getBroadcast returns null under FLAG_NO_CREATE when no matching PendingIntent exists.
 */
@JvmStatic fun getBroadcastPendingIntentAlt(
    context: Context,
    requestCode: Int,
    intent: Intent,
    flags: Int,
): PendingIntent? {
    return PendingIntent.getBroadcast(
        context, requestCode, intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags or PendingIntent.FLAG_IMMUTABLE else flags,
    )
}
}
