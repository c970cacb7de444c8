/*
 * Acts as the coroutine exception handler under the key it is given; a failure prints the trace,
 * sets isSigningIn and signedIn to false, signs out and shows the localized error.
 */
package app.loader

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import i18n.Strings
import model.ErrorMessage

/**
 * Error handler that handles an error during the fetch and resets the state to
 * signed-out.
 */
class FetchErrorHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CommentsViewModel,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        viewModel.isSigningIn.update(false)
        viewModel.signedIn.update(false)
        // signOut runs only after both flags are cleared, so the flags already read false if it
        // throws.
        viewModel.repository.signOut()
        // The message is shown only when onShowMessage is set.
        viewModel.onShowMessage?.invoke(ErrorMessage(Strings.get("Error"), false))
    }
}
