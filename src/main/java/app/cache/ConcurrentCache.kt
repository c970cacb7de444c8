/*
 * Wraps a ConcurrentHashMap so several threads can put, read, remove and clear entries; keys()
 * returns the map's live key view.
 */
package app.cache

import java.util.concurrent.ConcurrentHashMap

class ConcurrentCache<K : Any, V> {
    private val map = ConcurrentHashMap<K, V>()

    fun clear() {
        map.clear()
    }

    operator fun get(key: K): V? = map[key]

    fun keys(): Set<K> = map.keys

    fun remove(key: K) {
        map.remove(key)
    }

    fun put(key: K, value: V) {
        map[key] = value
    }

    fun size(): Int = map.size
}
