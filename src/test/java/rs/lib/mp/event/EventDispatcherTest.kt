/*
 * Checks three rules of EventDispatcher. A lambda listens until the same reference is unlistened.
 * A once listener is dropped after its first fire. A listener removed inside a fire is skipped at
 * once, while one added inside a fire is first called on the next fire.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class EventDispatcherTest {

    @Test
    fun aListenedLambdaGetsTheDataUntilItIsUnlistened() {
        val dispatcher = EventDispatcher()
        val got = ArrayList<Any?>()
        // Kept in a val so the very same reference can be passed to unlisten.
        val f: (Any?) -> Unit = { got.add(it) }
        dispatcher.listen(f)
        dispatcher.fire("a")
        dispatcher.unlisten(f)
        dispatcher.fire("b")
        assertEquals(listOf<Any?>("a"), got)
        assertFalse(dispatcher.hasListeners)
    }

    @Test
    fun aOnceListenerIsCalledOnlyOnTheFirstDispatch() {
        val dispatcher = EventDispatcher()
        var calls = 0
        dispatcher.listenOnce { calls++ }
        dispatcher.fire(null)
        dispatcher.fire(null)
        assertEquals(1, calls)
        assertFalse(dispatcher.hasListeners)
    }

    @Test
    fun changesMadeDuringADispatchTakeEffectOnTheNextOne() {
        val dispatcher = EventDispatcher()
        val calls = ArrayList<String>()
        val late: (Any?) -> Unit = { calls.add("late") }
        lateinit var second: (Any?) -> Unit
        // During the first fire this removes second before second's turn, so second is not called,
        // and adds late, which waits for the next fire. hasListenerFor stops late from being added
        // twice on later fires.
        val first: (Any?) -> Unit = {
            calls.add("first")
            dispatcher.unlisten(second)
            if (!dispatcher.hasListenerFor(late)) dispatcher.listen(late)
        }
        second = { calls.add("second") }
        dispatcher.listen(first)
        dispatcher.listen(second)
        dispatcher.fire(null)
        assertEquals(listOf("first"), calls)
        calls.clear()
        // The second fire calls first and then late, the listener added last.
        dispatcher.fire(null)
        assertEquals(listOf("first", "late"), calls)
    }
}
