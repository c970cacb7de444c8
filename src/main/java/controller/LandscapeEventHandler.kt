package controller

import app.ui4.BaseControl
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * Takes the actions that the home screen's button rows fire (their onAction) and keeps the
 * overlay such an action opens over the landscape in [controller]; an action that fires no view
 * closes it. The screen reads the open overlay when it lays out the copyright bar.
 */
class LandscapeEventHandler : ObjectEventListener<Any?> {
    @JvmField
    val controller = OverlayController()

    override fun onEvent(event: Any?) {
        val overlay = event as? DisplayObject
        if (overlay == null) {
            controller.cleanup()
            return
        }
        controller.currentOverlay = overlay
    }

    fun getOverlay(): OverlayController = controller

    fun getController(): OverlayController = controller

    /** The overlay open over the landscape, placed at the left inset and kept within the max width. */
    class OverlayController {
        var currentOverlay: DisplayObject? = null
            set(value) {
                if (field === value) return
                field?.let { it.parent?.removeChild(it) }
                field = value
                place()
            }
        private var leftInset = 0f
        private var maxWidth = 0

        fun getContent(): DisplayObject? = currentOverlay

        /** True while an overlay is open; setting false closes it. */
        var visible: Boolean
            get() = currentOverlay != null
            set(value) {
                if (!value) cleanup()
            }

        fun setLeftInset(value: Float) {
            leftInset = value
            place()
        }

        fun setMaxWidth(value: Int) {
            maxWidth = value
            place()
        }

        /** Closes the open overlay. */
        fun cleanup() {
            currentOverlay = null
        }

        private fun place() {
            val overlay = currentOverlay ?: return
            overlay.x = leftInset
            if (maxWidth > 0) (overlay as? BaseControl)?.setMaxWidth(maxWidth.toFloat())
        }
    }
}
