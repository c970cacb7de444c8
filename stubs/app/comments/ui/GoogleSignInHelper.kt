package app.comments.ui

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import app.core.Clock
import signin.SignInController
import signin.SignInResult
import java.security.MessageDigest

/**
 * Stands in for the Google sign-in service (its SDK is not in the build): signs the comment author
 * in with an account of the device, which the system's account chooser picks; the account's name
 * is what the sign-in result carries on to the token request, and the comment server (the local
 * server, stubs/server) takes any account token.
 */
class GoogleSignInHelper(private val activity: Activity) : SignInController {
    /** Signing out: no session is kept here, so the callback is told at once, on the main thread. */
    override fun setCallback(callback: Function0<Unit>) {
        Clock.mainThreadInstance().post { callback.invoke() }
    }

    /** The nonce for a raw value: its SHA-256 digest, in lower-case hex. */
    override fun buildNonce(rawNonce: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(rawNonce.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    override fun getSignInIntent(): Intent =
        AccountManager.newChooseAccountIntent(null, null, arrayOf(GOOGLE_ACCOUNT_TYPE), null, null, null, null)

    /** The chosen account's name, or a result without one when nothing was chosen. */
    override fun getSignInResultFromIntent(data: Intent): SignInResult {
        val result = SignInResult()
        result.displayName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        return result
    }

    private companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
    }
}
