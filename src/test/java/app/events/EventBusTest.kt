/*
 * Checks that EventBus still delivers a post to the remaining listeners when one of them
 * unsubscribes inside its own onEvent.
 */
package app.events

import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {

    @Test
    fun aListenerThatUnsubscribesDuringPostLetsTheOthersRun() {
        val bus = EventBus()
        val received = ArrayList<String>()
        val once = object : EventBus.EventListener {
            override fun onEvent(event: Any) {
                received.add("once")
                bus.unsubscribe(this)
            }
        }
        val other = object : EventBus.EventListener {
            override fun onEvent(event: Any) {
                received.add("other")
            }
        }
        bus.subscribe("rain", once)
        bus.subscribe("rain", other)
        bus.post(EventBus.Event("rain", null))
        bus.post(EventBus.Event("rain", null))
        // The first post reaches both listeners in subscription order. The second reaches only
        // other, so the removal holds for later posts.
        assertEquals(listOf("once", "other", "other"), received)
    }
}
