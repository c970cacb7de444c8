/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace,
 * sets isSigningIn and signedIn to false, signs out and shows an error.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import model.ErrorMessage

class ErrorHandlerWithReset(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Both flags are updated before signOut, so they already read false even if signOut
        // throws.
        viewModel.isSigningIn.update(false)
        viewModel.signedIn.update(false)
        viewModel.repository.signOut()
        // onShowMessage is optional; with no listener set, no message is shown.
        viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
    }
}
