/*
 * When run, throws the stored error, failing the coroutine with that throwable.
 */
package radar.tiles

import kotlinx.coroutines.CoroutineScope

class ThrowCoroutine(private val error: Throwable): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        throw error
    }
}
