/*
 * A no-argument function reference whose metadata names onWindowModeChange. Invoking it calls
 * WeatherHomeView.onTimeIndicatorUpdated on the receiver.
 */
package app.tablet

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WindowModeChangeFunction(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, WeatherHomeView::class.java, "onWindowModeChange", "onWindowModeChange()V", 0),
    Function0<Any?> {
    override fun invoke() {
        WeatherHomeView.onTimeIndicatorUpdated(receiver as WeatherHomeView)
    }
}
