/*
 * Acts as the coroutine exception handler under the key it is given; an uncaught failure prints
 * its stack trace, then hands applyLoadedComments a null result.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ClearInfoOnErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Null is the failure signal here, the same value ListCompletionHandler passes when a task
        // fails.
        viewModel.applyLoadedComments(null)
    }
}
