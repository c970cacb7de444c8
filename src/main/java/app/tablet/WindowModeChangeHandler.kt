/*
 * A no-argument function reference object. When invoked, it runs
 * WeatherHomeView.onTimeIndicatorUpdated on its receiver, which must be a WeatherHomeView or the
 * cast throws.
 */
package app.tablet

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WindowModeChangeHandler(receiver: Any?) : FunctionReferenceImpl(0, receiver, WeatherHomeView::class.java, "onWindowModeChange", "onWindowModeChange()V", 0), Function0<Any?> {
    override fun invoke(): Unit {
        WeatherHomeView.onTimeIndicatorUpdated(receiver as WeatherHomeView) // WeatherHomeView.onWindowModeChange ()V
    }
}
