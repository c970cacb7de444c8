package dispatch

import app.telemetry.CrashReporting
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Makes the coroutine contexts that views launch their work in: the given dispatcher with a
 * supervisor job of its own, so one failed launch does not cancel the others, and a handler that
 * reports an uncaught failure to crash reporting instead of crashing the app.
 */
class DispatcherFactory {
    fun wrap(dispatcher: CoroutineDispatcher): CoroutineContext {
        val handler = CoroutineExceptionHandler { _, e -> CrashReporting.recordException(e) }
        return dispatcher + SupervisorJob() + handler
    }

    companion object {
        @JvmStatic
        val instance = DispatcherFactory()
    }
}
