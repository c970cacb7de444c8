package placeholder

import landscape.LandscapeContext
import landscape2.Landscape
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The empty landscape a LandscapeView2 shows before its first real landscape, and falls back to:
 * it has the view's context and an info of its own with no main info and an empty manifest (the
 * screen reads the shown landscape's manifest), and builds no parts.
 */
class PlaceholderLandscape : Landscape() {

    @JvmName("setContextAndInfo")
    fun setContext(context: LandscapeContext) {
        this.context = context
        setInfo(LandscapeInfo(ID).apply { setManifest(LandscapeManifest()) })
    }

    override fun doInit() {
    }

    companion object {
        const val ID = "placeholder"
    }
}
