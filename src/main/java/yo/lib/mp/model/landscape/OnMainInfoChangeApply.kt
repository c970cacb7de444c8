/*
 * Callable that copies a sent LandscapeInfo into a target LandscapeInfo, then marks the target's
 * delta, if any, as a thread copy.
 */
package yo.lib.mp.model.landscape

internal class OnMainInfoChangeApply(private val landscapeInfo: LandscapeInfo, private val sentInfo: LandscapeInfo) : () -> Unit {
    override fun invoke() {
        landscapeInfo.setContent(sentInfo)
        landscapeInfo.delta?.isThreadCopy = true
    }
}
