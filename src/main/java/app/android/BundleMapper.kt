/*
 * Copies a map with String keys into a Bundle, choosing the typed put method by each value's
 * runtime type. The three entry points differ only in how they treat a null map, and all of them
 * fill the Bundle through fillBundle.
 */
package app.android

import android.os.Bundle
import android.os.Parcelable

object BundleMapper {
@JvmStatic fun toBundle(map: Map<String, Any?>): Bundle = toBundleOrThrow(map)

@JvmStatic fun toBundleOrThrow(map: Map<String, Any?>): Bundle {
    return checkNotNull(toBundleOrNull(map))
}

@JvmStatic fun toBundleOrNull(map: Map<String, Any?>?): Bundle? {
    // Returns null only when the map itself is null; otherwise a new Bundle is filled and
    // returned.
    return map?.let { fillBundle(it, bundle = Bundle()) }
}

@JvmStatic fun fillBundle(map: Map<String, Any?>, bundle: Bundle): Bundle {
    for (key in map.keys) {
        val value = map[key]
        when (value) {
            is String -> {
                bundle.putString(key, value)
            }

            is Boolean -> {
                bundle.putBoolean(key, value)
            }

            is Double -> {
                bundle.putDouble(key, value)
            }

            is Int -> {
                bundle.putInt(key, value)
            }

            is Parcelable -> {
                bundle.putParcelable(key, value)
            }

            else -> {
                // Null values end here, as do Long, Float, lists and any other type not matched
                // above. Entries already written stay in the passed bundle.
                throw Error("$value type NOT supported")
            }
        }
    }
    return bundle
}
}
