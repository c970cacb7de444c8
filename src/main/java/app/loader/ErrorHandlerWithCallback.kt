/*
 * Acts as the coroutine exception handler under the key it is given; an uncaught failure prints
 * its stack trace and becomes a null result for the StationsState callback.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import di.StationsState

/**
 * Error handler that passes an empty result to the given callback.
 */
class ErrorHandlerWithCallback(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
    private val callback: (StationsState) -> Unit,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Routing null through notifyResult uses the same path LoadListCoroutine takes for a
        // loaded list, so the callback still gets an outcome.
        viewModel.notifyResult(null, callback)
    }
}
