package app.util.counter

/**
 * Receiver for counter events; the default record ignores them.
 */
abstract class Trace {
    open fun record(event: Any) {
        // No-op by default
    }

    object NoOpTrace : Trace()
}
