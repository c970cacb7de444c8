/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace,
 * clears isSigningIn, sets hasError and reports LoadStatus.ERROR, then shows an error.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import model.ErrorMessage
import di.LoadStatus

class ErrorStateHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        viewModel.isSigningIn.update(false)
        viewModel.hasError.update(true)
        // onRequestState and onShowMessage are optional and are each skipped when unset; the two
        // flag updates above apply either way.
        viewModel.onRequestState?.invoke(LoadStatus.ERROR)
        viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
    }
}
