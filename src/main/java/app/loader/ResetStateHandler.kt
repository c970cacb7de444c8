/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace
 * and sets isSigningIn and signedIn to false.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Error handler that resets the sign-in state.
 */
class ResetStateHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Unlike FetchErrorHandler, it neither signs the repository out nor shows a message.
        viewModel.isSigningIn.update(false)
        viewModel.signedIn.update(false)
    }
}
