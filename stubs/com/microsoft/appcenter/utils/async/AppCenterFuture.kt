// Stand-in for the App Center SDK's future (the SDK is not available to this build): it holds a
// value that is already known and hands it to thenAccept at once.
package com.microsoft.appcenter.utils.async

class AppCenterFuture<T>(private val value: T) {
    fun thenAccept(consumer: (T) -> Unit) {
        consumer(value)
    }
}
