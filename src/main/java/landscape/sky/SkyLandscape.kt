/*
 * Builds a landscape that holds only sky. initManifest makes a LandscapeInfo with a manifest named
 * "Sky", initializes the landscape with it and sets it as info. doInit may set wallpaper colours,
 * then installs a SkyLandscapeView as the scene. getBottomY reports the whole view height as the
 * bottom.
 */
package landscape.sky

import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.MpColors
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape : Landscape() {

    fun initManifest(context: LandscapeContext) {
        val info = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"
        info.setManifest(manifest)
        name = "SkyLandscape"
        initialize(context, info)
        setInfo(info)
    }

    override fun toString(): String {
        return "SkyLandscape"
    }

    public override fun getBottomY(): Int {
        return viewHeight
    }

    override fun doInit() {
        val context = context
        // Only frame 4 gets these wallpaper colours; other frames keep the existing ones.
        if (context.frame == 4) {
            val colors = MpColors(-13604416, -11235634, -7816993)
            wallpaperColorHolder.updateFromMpColors(colors)
        }
        val sky = SkyLandscapeView(this)
        setScene(sky)
    }

    companion object
}
