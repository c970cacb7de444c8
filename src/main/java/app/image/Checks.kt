/*
 * None of these helpers throws. Each failing assert goes through fail(), which wraps the message
 * in an IllegalStateException and passes it to report(), which logs it as an error. Most public
 * names are aliases of the four assert functions. The rest are null-safe equality helpers, an
 * array membership test and a stream reader.
 */
package app.image

import android.util.Log
import java.io.InputStream

/**
 * Run-time checks. A failed check is logged as an error with the stack of the caller and the
 * caller goes on: callers handle the bad case themselves after the check.
 */
object Checks {
    private const val TAG = "Checks"

    @JvmStatic
    fun report(e: Throwable) {
        // With a null message, the exception's toString() is logged instead.
        Log.e(TAG, e.message ?: e.toString(), e)
    }

    private fun fail(message: String?) {
        // A null message becomes "Check failed", so the log line is never empty.
        report(IllegalStateException(message ?: "Check failed"))
    }

    @JvmStatic
    fun assertTrue(condition: Boolean, message: String?) {
        if (!condition) fail(message)
    }

    @JvmStatic
    fun assertFalse(condition: Boolean, message: String?) {
        if (condition) fail(message)
    }

    @JvmStatic
    fun assertNotNull(value: Any?, message: String?) {
        if (value == null) fail(message)
    }

    @JvmStatic
    fun assertNull(value: Any?, message: String?) {
        if (value != null) fail(message)
    }

    /**
     * checkTrue, check, checkCondition and expect all call assertTrue. checkFalse and expectNot
     * call assertFalse.
     */
    @JvmStatic
    fun checkTrue(condition: Boolean, message: String?) = assertTrue(condition, message)

    @JvmStatic
    fun checkFalse(condition: Boolean, message: String?) = assertFalse(condition, message)

    @JvmStatic
    fun check(condition: Boolean, message: String?) = assertTrue(condition, message)

    @JvmStatic
    fun checkCondition(condition: Boolean, message: String?) = assertTrue(condition, message)

    @JvmStatic
    fun expect(condition: Boolean, message: String?) = assertTrue(condition, message)

    @JvmStatic
    fun expectNot(condition: Boolean, message: String?) = assertFalse(condition, message)

    /** Fails when [condition] holds. */
    @JvmStatic
    fun failIf(condition: Boolean, message: String?) = assertFalse(condition, message)

    /** Fails when the state flag [busy] is already set (a second start while one is running). */
    @JvmStatic
    fun checkState(busy: Boolean, message: String?) = assertFalse(busy, message)

    @JvmStatic
    fun checkNotNull(value: Any?, message: String?) = assertNotNull(value, message)

    @JvmStatic
    fun notNull(value: Any?, message: String?) = assertNotNull(value, message)

    @JvmStatic
    fun logIfNull(value: Any?, message: String?) {
        // Unlike fail(), this logs no exception, so no stack trace is written.
        if (value == null) Log.e(TAG, message ?: "null")
    }

    /** Null-safe equality. */
    @JvmStatic
    fun equalsSafe(a: Any?, b: Any?): Boolean = a == b

    /**
     * areEqual, equal, isEqual and matches compare with ==, as equalsSafe does. Two nulls are
     * equal, null and non-null are not, and otherwise equals() decides.
     */
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun matches(a: Any?, b: Any?): Boolean = a == b

    /**
     * A null array gives false even for a null value. In a non-null array, a null value matches a
     * null element.
     */
    @JvmStatic
    fun containsValue(values: Array<out Any?>?, value: Any?): Boolean = values != null && value in values

    /**
     * The text is decoded as UTF-8 and read whole into memory. use closes the reader, and with it
     * the stream.
     */
    @JvmStatic
    fun readStreamAsString(stream: InputStream): String = stream.bufferedReader().use { it.readText() }
}
