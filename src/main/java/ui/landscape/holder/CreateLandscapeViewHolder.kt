/*
 * Shows the create-landscape row, with its title localized once at construction. Each bind()
 * routes the camera, gallery and whole-row clicks to the callback, then asks the callback for the
 * current state. A null or disabled state is reported through onStateDisabled. Otherwise the
 * state-image view goes to onStateEnabled, so the callback decides how it looks.
 */
package ui.landscape.holder

import android.view.View
import android.widget.TextView
import pritavan.LandscapeState
import app.thumbnail2.ViewIds
import java.lang.ref.WeakReference
import i18n.localize
import menu.BaseViewHolder

class CreateLandscapeViewHolder(
    itemView: View,
    private val callback: CreateLandscapeCallback
) : BaseViewHolder(itemView) {

    private var hostRef: WeakReference<CreateLandscapeViewHolder?> = WeakReference(null)

    init {
        findTitleView().text = localize("Create landscape from your photo")
    }

    override val viewType: Int
        get() = 7

    /**
     * Listeners are set again on every bind and replace those from any earlier binding, so a
     * recycled holder reports to the current callback only.
     */
    fun bind() {
        findCameraButton().setOnClickListener {
            callback.onCreateClick()
        }
        findGalleryButton().setOnClickListener {
            callback.onGalleryClick()
        }
        itemView.setOnClickListener {
            callback.onItemClick()
        }
        applyState(callback.currentState())
    }

    fun setHostRef(hostRef: WeakReference<CreateLandscapeViewHolder?>) {
        this.hostRef = hostRef
    }

    private fun findCameraButton(): View {
        return itemView.findViewById(ViewIds.cameraButton)
    }

    private fun findGalleryButton(): View {
        return itemView.findViewById(ViewIds.galleryButton)
    }

    private fun findTitleView(): TextView {
        return itemView.findViewById(ViewIds.title)
    }

    private fun applyState(state: LandscapeState?) {
        if (state == null || !state.enabled) {
            callback.onStateDisabled()
            return
        }
        val stateImage = itemView.findViewById<View>(ViewIds.stateImage)
        callback.onStateEnabled(stateImage)
    }
}
