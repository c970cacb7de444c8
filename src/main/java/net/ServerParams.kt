package net

/**
 * Query parameters sent with every request to a server, kept in the order they were put. A null
 * value stands for a bare key, sent with no "=".
 */
class ServerParams {
    private val map = LinkedHashMap<String, String?>()

    fun put(key: String, value: String?) {
        map[key] = value
    }

    operator fun get(key: String): String? {
        return map[key]
    }

    fun keys(): Set<String> {
        return map.keys
    }

    fun names(): Set<String> = keys()

    /**
     * A copy: later puts do not show in it.
     */
    fun toMap(): Map<String, String?> {
        return LinkedHashMap(map)
    }
}
