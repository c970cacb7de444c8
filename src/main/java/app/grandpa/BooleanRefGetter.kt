/*
 * Reads the shared atomic flag each call; null and false both yield false.
 */
package app.grandpa

import java.util.concurrent.atomic.AtomicReference

internal class BooleanRefGetter(private val ref: AtomicReference<Boolean?>) : Function0<Boolean> {
    override fun invoke(): Boolean = ref.get() == true
}
