/*
 * Blocks on a ListenableFuture's result; a cancelled or failed future or an interrupted wait is
 * reported to CrashReporting and yields null instead of throwing.
 */
package app.futures

import app.telemetry.CrashReporting
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

fun ListenableFuture<*>.getOrNull(): Any? {
    return try {
        get()
    } catch (e: CancellationException) {
        CrashReporting.report(e)
        null
    } catch (e: ExecutionException) {
        CrashReporting.report(e)
        null
    } catch (e: InterruptedException) {
        CrashReporting.report(e)
        null
    }
}
