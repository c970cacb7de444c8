package app.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Null values are allowed by the declared type, but ConcurrentHashMap rejects null keys and
 * values, so storing null throws.
 */
class ConcurrentCache {
    private val map = ConcurrentHashMap<Any, Any?>()

    fun clear() {
        map.clear()
    }

    fun get(key: Any): Any? = map[key]

    fun keys(): Set<Any> = map.keys

    fun remove(key: Any) {
        map.remove(key)
    }

    fun put(key: Any, value: Any?) {
        map[key] = value
    }

    fun size(): Int = map.size
}
