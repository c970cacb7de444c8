/*
 * Acts as the coroutine exception handler under the key it is given; an uncaught failure prints
 * its stack trace, then hands applyCommentsResult a null result.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearListOnErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Null stands for a failed request, so the view model gets an outcome even when the
        // coroutine throws.
        viewModel.applyCommentsResult(null)
    }
}
