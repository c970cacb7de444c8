/*
 * Acts as the coroutine exception handler under the key it is given; an uncaught failure prints
 * its stack trace, then passes null to applyCommentsResult.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearOnErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Null is the only value this handler ever sends, whatever the exception was.
        viewModel.applyCommentsResult(null)
    }
}
