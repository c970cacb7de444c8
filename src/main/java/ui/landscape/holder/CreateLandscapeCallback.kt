package ui.landscape.holder

import android.view.View
import pritavan.LandscapeState

/**
 * What the create-landscape row reports to its screen: taps on the camera and gallery buttons and
 * on the row, and where it asks for the current state and tells how it drew it.
 */
interface CreateLandscapeCallback {
    fun onCreateClick()

    fun onGalleryClick()

    fun onItemClick()

    /** Null when no state is known yet; the row then shows itself disabled. */
    fun currentState(): LandscapeState?

    fun onStateDisabled()

    /** [stateImage] is the row's state badge, for the screen to fill. */
    fun onStateEnabled(stateImage: View)
}
