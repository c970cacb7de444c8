/*
 * Lets coroutines suspend on a Play services Task and get its result, its exception, or a
 * CancellationException when it was cancelled. Tasks that are already finished are answered
 * straight away without suspending; otherwise a completion listener resumes the coroutine. The
 * public await passes no token source, so cancelling the coroutine never cancels the Task itself.
 */
package tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T {
    return await(null)
}

private suspend fun <T> Task<T>.await(cancellationTokenSource: CancellationTokenSource?): T {
    // fast path
    if (isComplete) {
        // A failure is checked before cancellation, so a task's exception takes precedence over
        // its cancelled flag.
        val e = exception

        return if (e != null) {
            throw e
        } else if (isCanceled) {
            throw CancellationException("Task $this was cancelled normally.")
        } else {
            @Suppress("UNCHECKED_CAST")
            result
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(ListenerExecutor) {
            val e = exception
            if (e == null) {
                // A cancelled task cancels the waiting coroutine rather than resuming it with a
                // value.
                if (isCanceled) cont.cancel() else cont.resume(result)
            } else {
                cont.resumeWithException(e)
            }
        }

        // Only runs when a token source is passed, which the public await never does.
        if (cancellationTokenSource != null) cont.invokeOnCancellation {
            cancellationTokenSource.cancel()
        }
    }
}
