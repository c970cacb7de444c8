/*
 * Holds a shared OkHttpClient; reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package app.download

import okhttp3.OkHttpClient

object HttpClientHolder {
    lateinit var client: OkHttpClient
}
