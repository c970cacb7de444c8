/*
 * A no-argument function reference object. When invoked, it runs WeatherHomeView.onTimeBarUpdated
 * on its receiver, which must be a WeatherHomeView or the cast throws.
 */
package app.tablet

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SafeInsetsChangeHandler(receiver: Any?) : FunctionReferenceImpl(0, receiver, WeatherHomeView::class.java, "onSafeInsetsChange", "onSafeInsetsChange()V", 0), Function0<Any?> {
    override fun invoke(): Unit {
        WeatherHomeView.onTimeBarUpdated(receiver as WeatherHomeView) // WeatherHomeView.onSafeInsetsChange ()V
    }
}
