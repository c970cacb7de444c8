package app.cache

/**
 * A cache of values by key that remembers the order the keys were first put in, so that a bounded
 * subclass can drop the eldest entry to make room (see app.core.BoundedCache).
 */
open class RequestParams {
    private val map = LinkedHashMap<Any, Any?>()

    open fun put(key: Any, any: Any?) {
        map[key] = any
    }

    fun get(key: Any): Any? = map[key]

    fun size(): Int = map.size

    /** Drops the entry put in first; an empty cache stays as it is. */
    fun removeEldest() {
        val it = map.keys.iterator()
        if (it.hasNext()) {
            it.next()
            it.remove()
        }
    }
}
