/*
 * Starts a suspend block on the calling thread without dispatching, using kotlinx.coroutines
 * internals that the file-level suppressions make reachable. runBlockAndResume delivers the
 * outcome to a completion continuation. runInScope runs the block with a ScopeCoroutine as its
 * continuation and returns either its result or COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutine

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

fun <R, T> runBlockAndResume(
    block: suspend (R) -> T,
    context: R,
    completion: Continuation<T>,
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val newText = completion.context
        // The completion's thread context elements are installed only for the synchronous part of
        // the block and are restored in finally.
        val oldValue = updateThreadContext(newText, null)
        try {
            (block as (R, Continuation<T>) -> Any?)(context, actualCompletion)
        } finally {
            restoreThreadContext(newText, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so it is resumed here only for an
    // immediate result.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

fun <T, R> runInScope(
    scope: ScopeCoroutine<T>,
    receiver: R,
    block: suspend (R) -> T,
): Any? { // ScopeCoroutine, suspend-lambda
    val result = try {
        (block as (R, Continuation<T>) -> Any?)(receiver, scope)
    } catch (e: Throwable) {
        CompletedExceptionally(e, handled = false)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // The scope also suspends while it waits for its children. An exceptional completion rethrows
    // its cause; otherwise the final state is unboxed to the value.
    val makeCompletingOnce: Any? = scope.makeCompletingOnce(result)
    if (makeCompletingOnce === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (makeCompletingOnce is CompletedExceptionally) {
        throw (makeCompletingOnce as CompletedExceptionally).cause
    }
    return makeCompletingOnce.unboxState()
}
