/*
 * Copies an Android Intent's data URI as text, its MIME type and its extras into an IntentHolder;
 * a null intent leaves the holder untouched.
 */
package app.intent

import android.content.Intent
import app.android.BundleExtensions
import app.util2.ArgsBundle
import di.IntentHolder

abstract class IntentMapper {
    companion object {
        fun IntentHolder.applyIntent(intent: Intent?): IntentHolder {
            if (intent == null) {
                return this
            }
            data = intent.data?.toString()
            mimeType = intent.type
            // With no extras, args is replaced by an empty ArgsBundle instead of keeping the old
            // one.
            args = intent.extras?.let { ArgsBundle(BundleExtensions.toMap(it)) } ?: ArgsBundle()
            return this
        }
    }
}
