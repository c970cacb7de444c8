package mirivo

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.photo.ValdeRoSurfaceView
import f5.AndroidSoundManager
import landscape.LandscapeContext
import landscape2.LandscapeView2
import yo.lib.mp.model.location.Location
import app.main.MomentModelHolder

/**
 * The photo over a landscape preview: a GL view (ValdeRoSurfaceView) holds a landscape whose
 * context follows a location of its own, lit as at the preview's hour ([angle]); the photo view
 * takes the weather's tint. The GL side runs on the GL thread.
 */
class PreviewFragment : AbstractPreviewFragment("PreviewFragment") {
    var isDestroyed = false
        private set
    /** The local hour the preview shows. */
    var angle = 12f
    lateinit var landscapeNest: LandscapeView2
        private set
    lateinit var location: Location
        private set
    private var surfaceView: ValdeRoSurfaceView? = null
    private var holder: MomentModelHolder? = null
    private var preloaded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val surface = ValdeRoSurfaceView(requireContext())
        (view as ViewGroup).addView(surface, 0)
        surfaceView = surface
        surface.onSurfaceCreated.add { onSurfaceCreated(surface) }
    }

    private fun onSurfaceCreated(surface: ValdeRoSurfaceView) {
        if (isDestroyed) return
        val holder = MomentModelHolder("preview")
        this.holder = holder
        location = holder.location
        val context = LandscapeContext(surface.renderer, holder.momentModel, AndroidSoundManager(surface.context, "sound"))
        landscapeNest = LandscapeView2(context)
        SelectLocationAction(this).invoke()
    }

    /** The location is selected: the preview shows its moment. */
    fun createMoment() {
        RefreshAction(this).invoke()
    }

    fun onPreloadFinished() {
        preloaded = true
    }

    /** The weather's tint at the preview's hour goes onto the photo view. */
    fun updateSkyHorizon() {
        if (!preloaded || isDestroyed) return
        ColorFilterAction(this).invoke()
    }

    override fun onDestroyView() {
        isDestroyed = true
        surfaceView?.release()
        surfaceView = null
        holder?.dispose()
        holder = null
        super.onDestroyView()
    }
}
