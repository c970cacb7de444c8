/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace,
 * reports LoadStatus.ERROR through onLoadingChanged and shows the localized error.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import model.ErrorMessage
import di.LoadStatus

class LoadErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // No view model flags change here, so isSigningIn and hasError keep whatever values they
        // had.
        viewModel.onLoadingChanged?.invoke(LoadStatus.ERROR)
        viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
    }
}
