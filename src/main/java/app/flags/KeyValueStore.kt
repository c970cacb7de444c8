/*
 * Reads and writes typed values in one SharedPreferences file of the app context. Each getter
 * returns the given default, or false, 0, null or "", when the key is absent. Each write opens its
 * own editor and calls apply(), so the in-memory value changes at once and the disk write follows
 * in the background.
 */
package app.flags

import android.content.SharedPreferences
import app.core.ActivityProvider

/**
 * Convenience wrapper around the app's SharedPreferences.
 */
object KeyValueStore {

    fun dumpAll(): String {
        val sb = StringBuilder()
        // Lists one key=value line per stored entry; string concatenation turns a stored null into
        // "null".
        for (entry in this.prefs.all) {
            val value = "" + entry.value
            sb.append(entry.key).append("=").append(value).append("\n")
        }
        return sb.toString()
    }

    fun getBoolean(key: String): Boolean = this.getBoolean(key, false)

    /**
     * As with SharedPreferences itself, a key stored under another type makes the typed getters
     * throw ClassCastException.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return this.prefs.getBoolean(key, defaultValue)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return this.prefs.getInt(key, defaultValue)
    }

    fun getLong(key: String): Long = this.prefs.getLong(key, 0L)

    fun getLong(key: String, defaultValue: Long): Long {
        return this.prefs.getLong(key, defaultValue)
    }

    /**
     * Fetched from the context on every access; mode 0 is MODE_PRIVATE.
     */
    val prefs: SharedPreferences
        get() = ActivityProvider.instance.context.getSharedPreferences(null as String?, 0)

    fun getString(key: String): String {
        // Gives "" both for a missing key and for one stored as null.
        return this.getString(key, null) ?: ""
    }

    fun getString(key: String, defaultValue: String? = null): String? {
        return this.prefs.getString(key, defaultValue)
    }

    fun contains(key: String): Boolean {
        return this.prefs.contains(key)
    }

    fun putBoolean(key: String, value: Boolean) {
        this.prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value: Int) {
        this.prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value: Long) {
        this.prefs.edit().putLong(key, value).apply()
    }

    fun putString(key: String, value: String?) {
        this.prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        this.prefs.edit().remove(key).apply()
    }
}
