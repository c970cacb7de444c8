/*
 * Declares a small preferences service covering flags, numbers, strings, XML loading and delay
 * tasks. NoopPreferences implements it without storing anything, so callers can use the interface
 * without a real backend.
 */
package app.telemetry

import app.flags.ResourceLocator
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task2

interface Preferences {
    fun setEnabled(isEnabled: Boolean)
    fun delay(millis: Long): Task2

    fun getBoolean2(key: String): Boolean
    fun getLong2(key: String): Long

    fun loadXml(xmlLocator: ResourceLocator): Task2
    fun clear()

    fun getString2(key: String): String?

    class NoopPreferences: Preferences {
        override fun setEnabled(isEnabled: Boolean) {
            // No-op
        }
        // Ignores millis and hands back an EmptyTask rather than a task tied to the given delay.
        override fun delay(millis: Long): Task2 {
            // No-op
            return EmptyTask()
        }

        // Reads return fixed defaults for every key: false here, 0 for longs and null for strings.
        override fun getBoolean2(key: String): Boolean {
            return false
        }
        override fun getLong2(key: String): Long {
            return 0
        }

        override fun loadXml(xmlLocator: ResourceLocator): Task2 {
            return EmptyTask()
        }

        override fun clear() {
            // No-op
        }

        override fun getString2(key: String): String? {
            return null
        }
    }
}
