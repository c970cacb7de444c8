/*
 * Forwards each Long tick to tick30 on the receiver, cast to OceanLandscape2.
 */
package ocean

class LifeTick30Ref(private val receiver: Any) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        (receiver as OceanLandscape2).tick30(p1)
    }
}
