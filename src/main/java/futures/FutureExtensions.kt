package futures

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * The future's result, waiting for it if need be; null when the work failed or was cancelled.
 */
fun <T> Future<T>.getOrNull(): T? {
    return try {
        get()
    } catch (e: ExecutionException) {
        null
    } catch (e: CancellationException) {
        null
    }
}
