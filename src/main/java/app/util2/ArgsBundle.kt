package app.util2

/**
 * Arguments passed between screens and view models: a map of keys to values with typed getters
 * and putters. Values read from string maps are parsed to the type asked for.
 */
class ArgsBundle() {
    val map = LinkedHashMap<String, Any?>()

    constructor(values: Map<String, Any?>) : this() {
        map.putAll(values)
    }

    fun get(key: String): Any? = map[key]

    fun containsKey(key: String): Boolean = map.containsKey(key)

    fun getString(key: String): String? = map[key]?.toString()

    fun getString(key: String, defaultValue: String): String = getString(key) ?: defaultValue

    /** Throws when the key is missing or holds null. */
    fun requireString(key: String): String = getString(key) ?: throw IllegalArgumentException("Missing argument: $key")

    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = when (val v = map[key]) {
        is Boolean -> v
        is String -> v.toBooleanStrictOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun getBooleanOrDefault(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)

    @JvmOverloads
    fun getDouble(key: String, defaultValue: Double = 0.0): Double = when (val v = map[key]) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: defaultValue
        else -> defaultValue
    }

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    fun putFloat(key: String, value: Float) {
        map[key] = value
    }

    fun putAll(other: ArgsBundle) {
        map.putAll(other.map)
    }

    /** The entries, read-only. */
    val values: Map<String, Any?>
        get() = map

    /** A copy of the entries. */
    fun toMap(): Map<String, Any?> = LinkedHashMap(map)

    override fun toString(): String = "ArgsBundle$map"
}
