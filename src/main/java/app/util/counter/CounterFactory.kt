/*
 * Builds Counters; create uses the no-op trace, so its increments record nothing.
 */
package app.util.counter

fun create(initialValue: Int): Counter {
    return createWithTrace(initialValue, Trace.NoOpTrace)
}

fun createWithTrace(initialValue: Int, trace: Trace): Counter {
    return Counter(initialValue, trace)
}
