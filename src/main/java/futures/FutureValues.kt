package futures

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * The value of a future, or null when it was cancelled or ended with an error. Waits for the
 * future when it is not done yet.
 */
fun <T> Future<T>.getOrNull(): T? {
    if (isCancelled) return null
    return try {
        get()
    } catch (e: ExecutionException) {
        null
    } catch (e: CancellationException) {
        null
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    }
}
