/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace
 * and, if onShowMessage is set, shows the localized Error text.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import model.ErrorMessage

class ErrorNotifier(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // No view model flags or repository state change here.
        viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
    }
}
