/*
 * Bundle extension functions, mirrored as static methods on an object for Java callers.
 */
package app.android

import android.os.Bundle

/**
 * Throws IllegalStateException when the key is absent or holds null.
 */
fun Bundle.getRequiredString(key: String): String = checkNotNull(getString(key))

fun Bundle.toMap(): MutableMap<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    for (key in keySet()) {
        get(key)?.let {
            map[key] = it
        }
    }
    return map
}

object BundleExtensions {
    @JvmStatic fun toMap(bundle: Bundle): MutableMap<String, Any?> = bundle.toMap()
    @JvmStatic fun getRequiredString(bundle: Bundle, key: String): String = bundle.getRequiredString(key)
}
