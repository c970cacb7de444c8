package app.coroutines

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The context element of the app's own coroutine scopes: an exception that no coroutine of
 * the scope catches is logged instead of taking the app down.
 */
object AppCoroutineContext : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("AppCoroutineContext", "Uncaught exception in $context", exception)
    }
}
