/*
 * A function object that takes an AbstractHomeScene and does nothing with it.
 */
package app.landscape4

import app.grandpa.AbstractHomeScene

internal object NoOpEventHandlerA : (AbstractHomeScene) -> Unit {
    fun consume(it: AbstractHomeScene) {}
    override fun invoke(p1: AbstractHomeScene) {
        consume(p1)
    }
}
