/*
 * Integer counter incremented atomically through a field updater on a volatile field. Each new
 * value is recorded to the given Trace unless it is the shared no-op trace.
 */
package app.util.counter

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

class Counter(initialValue: Int, private val trace: Trace) {
    // Field name is looked up by the atomic updater below
    @Volatile
    private var a: Int = initialValue

    fun increment(): Int {
        val newValue = counterUpdater.incrementAndGet(this)
        if (trace !== Trace.NoOpTrace) {
            trace.record("incAndGet():$newValue")
        }
        return newValue
    }

    override fun toString(): String {
        return a.toString()
    }

    private companion object {
        /**
         * The string must match the field name exactly, or newUpdater throws when the companion is
         * initialized.
         */
        private val counterUpdater = AtomicIntegerFieldUpdater.newUpdater(Counter::class.java, "a")
    }
}
