/*
 * A one-argument function reference object. When invoked, it hands the event to
 * WeatherHomeView.forwardEventConsumed, and the receiver must be a WeatherHomeView or the cast
 * throws.
 */
package app.tablet

import kotlin.jvm.internal.FunctionReferenceImpl
import rs.lib.mp.event.Event

internal class DoubleTouchHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, WeatherHomeView::class.java, "onDoubleTouch", "onDoubleTouch(Lrs/lib/mp/event/Event;)V", 0), Function1<Event, Any?> {
    override fun invoke(event: Event) {
        WeatherHomeView.forwardEventConsumed(receiver as WeatherHomeView, event) // WeatherHomeView.onDoubleTouch (Lrs/lib/mp/event/Event;)V
    }
}
