package placeholder

import landscape.LandscapeContext
import landscape2.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The empty landscape a LandscapeView2 shows before its first real landscape, and falls back to:
 * it has the view's context and an info of its own with no main info, and builds no parts.
 */
class PlaceholderLandscape : Landscape() {

    @JvmName("setContextAndInfo")
    fun setContext(context: LandscapeContext) {
        this.context = context
        setInfo(LandscapeInfo(ID))
    }

    override fun doInit() {
    }

    companion object {
        const val ID = "placeholder"
    }
}
