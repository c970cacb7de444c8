package app.download

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends every request with the given User-Agent header, replacing any the request had.
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("User-Agent", userAgent)
            .build()
        return chain.proceed(request)
    }
}
