/*
 * Runs a sign-in flow through callbacks that the host supplies. startSignIn gets an intent from
 * signInClient and hands it to signInLauncher with RC_GET_TOKEN. The host passes the result back
 * through handleActivityResult. A result with an idToken goes straight to tokenListener. Otherwise
 * the result's displayName goes to requestAccessToken, which runs buildNonce on the IO dispatcher
 * and reports on the main one, with loadingListener true before and false after. signInClient must
 * be set before either entry point, since both checkNotNull it.
 */
package app.loader

import android.content.Intent
import androidx.lifecycle.ViewModel
import app.log.CommentLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import signin.SignInController

class SignInViewModel : ViewModel() {
    var signInLauncher: ((Intent, Int) -> Unit)? = null
    var loadingListener: ((Boolean) -> Unit)? = null
    var tokenListener: ((String?) -> Unit)? = null
    var signOutCallback: (() -> Unit)? = null
    var errorListener: ((String, Int) -> Unit)? = null
    var signInClient: SignInController? = null
    private var tokenJob: Job? = null


    private fun requestAccessToken(authCode: String) {
        CommentLogger.log("SignInViewModel","requestAccessToken:")
        // Each call gets a fresh scope. Its SignInExceptionHandler turns any failure, including a
        // null signInClient, into loading false plus a null token. Only the latest job is kept in
        // tokenJob, so an earlier job can no longer be cancelled here.
        tokenJob = CoroutineScope(SignInExceptionHandler(this) + Dispatchers.Main).launch {
            loadingListener?.invoke(true)
            val client = checkNotNull(signInClient)
            val authToken: String? = withContext(Dispatchers.IO) {
                client.buildNonce(authCode)
            }
            loadingListener?.invoke(false)

            tokenListener?.invoke(authToken)
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        CommentLogger.log("SignInViewModel","onActivityResult: resultCode=$resultCode")
        // Returns true for RC_GET_TOKEN even when data is null or nothing usable came back, so the
        // result counts as consumed. Any other request code returns false untouched.
        return if (requestCode == RC_GET_TOKEN) {
            if (data == null) return true
            val result= checkNotNull(signInClient).getSignInResultFromIntent(data)
            val idToken = result?.idToken
            CommentLogger.log("SignInViewModel","onActivityResult: received idToken ${idToken!=null}")
            if(idToken!=null) {
                tokenListener?.invoke(idToken)
            }else {
                val authCode =result?.displayName
                if(authCode!=null) {
                    requestAccessToken(authCode)
                }else {
                    errorListener?.invoke("Sign In Error!", 1)
                }
            }

            true
        } else {
            false
        }
    }

    fun startSignIn() {
        CommentLogger.log("SignInViewModel","onSignIn:")
        val signInIntent: Intent = checkNotNull(signInClient).getSignInIntent()
        signInLauncher?.invoke(signInIntent, RC_GET_TOKEN)
    }

    fun signOut() {
        CommentLogger.log("SignInViewModel","onSignOut:")
        loadingListener?.invoke(true)

        // Loading stays shown until the client invokes this callback. With a null signInClient
        // nothing is registered, so neither the false nor signOutCallback follows.
        signInClient?.setCallback {
            loadingListener?.invoke(false)
            signOutCallback?.invoke()
        }
    }

    fun cancelTokenRequest() {
        // Cancellation ends the coroutine with a CancellationException, which coroutine exception
        // handlers ignore, so no null token is delivered.
        tokenJob?.cancel()
        tokenJob = null
    }

    /**
     * Drops every host callback and the client, so a cleared ViewModel holds no references to
     * them.
     */
    override fun onCleared() {
        signInLauncher = null
        loadingListener = null
        tokenListener = null
        signOutCallback = null
        errorListener = null
        signInClient = null
    }

    private class SignInExceptionHandler(private val viewModel: SignInViewModel) :
        AbstractCoroutineContextElement(
            CoroutineExceptionHandler
        ), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            viewModel.loadingListener?.invoke(false)
            viewModel.tokenListener?.invoke(null)
        }
    }

    companion object {
        // Request code of the sign-in activity result
        private const val RC_GET_TOKEN = 111
    }
}
