/*
 * A one-argument function reference whose metadata names onDoubleTouch. Invoking it passes the
 * event and the receiver, which must be a WeatherHomeView, to forwardEventConsumed.
 */
package app.tablet

import kotlin.jvm.internal.FunctionReferenceImpl
import rs.lib.mp.event.Event

internal class DoubleTouchFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, WeatherHomeView::class.java, "onDoubleTouch", "onDoubleTouch(Lrs/lib/mp/event/Event;)V", 0), Function1<Event, Any?> {
    override fun invoke(event: Event) {
        WeatherHomeView.forwardEventConsumed(receiver as WeatherHomeView, event)
    }
}
