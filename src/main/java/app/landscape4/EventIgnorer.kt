/*
 * A SpineActor callback that takes the actor and does nothing.
 */
package app.landscape4

import app.spine.SpineActor

internal object EventIgnorer : (SpineActor) -> Unit {
    override fun invoke(actor: SpineActor) = Unit
}
