/*
 * Forwards each play-change value to onLandscapePlayChange on the receiver cast to
 * OceanLandscape2.
 */
package ocean

class PlayChangeRef(private val receiver: Any) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        (receiver as OceanLandscape2).onLandscapePlayChange(p1)
    }
}
