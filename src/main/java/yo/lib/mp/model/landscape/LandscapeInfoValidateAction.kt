/*
 * Wraps LandscapeInfo.validate as a no-argument callable that can be posted to run later.
 */
package yo.lib.mp.model.landscape

internal class LandscapeInfoValidateAction(val receiver: LandscapeInfo) : () -> Unit {
    override fun invoke() = receiver.validate()
}
