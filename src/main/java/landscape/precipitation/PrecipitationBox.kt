package landscape.precipitation

import landscape.LandscapeContext
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/**
 * The landscape's precipitation layer. Landscape adds it last to its root part, so the falling
 * snow is drawn over the scenery. Its display object is the snow view of the landscape's context,
 * built on first use; the view plays while the landscape plays and is visible.
 */
class PrecipitationBox(private val landscapeContext: LandscapeContext) : LandscapePart("precipitation") {
    private var snowView: SnowView? = null

    fun getSnowView(): SnowView {
        var view = snowView
        if (view == null) {
            view = SnowView(landscapeContext)
            snowView = view
        }
        return view
    }

    override fun createContainer(): DisplayObject = getSnowView()

    override fun onAttachSetup() {
        getSnowView().isPlay = isPlaying()
    }

    override fun onVisibleChanged(value: Boolean) {
        getSnowView().isPlay = value && isPlaying()
    }

    override fun onDetach() {
        super.onDetach()
        snowView?.isPlay = false
    }

    override fun onDispose() {
        // Only a view that exists is disposed, instead of building one just to dispose it.
        snowView?.dispose()
        snowView = null
        super.onDispose()
    }
}
