/*
 * Drives the pan-and-crop step on the GL side. Starting shows an instruction label, hides the
 * landscape decor, switches the info type to manifest, locks the touch controller and subscribes
 * two handlers to its events. Finishing reverses each of these steps and then asks the host to
 * save. While the page runs, the label is hidden during a zoom and the top and bottom containers
 * are hidden during a transform.
 */
package yo.lib.mp.window.edit

import i18n.Strings

class PanPage : GlPage(Strings.get("Pan and Crop")) {

    override fun doFinish() {
        // The parent finish runs before the save is requested.
        super.doFinish()
        this.host.requestSave()
    }

    override fun doGlFinish() {
        val touchController = landscapeNest.getTouchController()

        // These remove the same bound handlers that doGlStart added, so they stop firing once the
        // page ends.
        touchController.transformEvent.remove(::onPanStateChange)
        touchController.scrollEvent.remove(::onLandscapeTransformingChange)
        touchController.setLocked(false)

        host.messageLabel.isVisible = false
        landscapeNest.setDecorVisible(true)

        landscapeNest.setInfoType("info")
    }

    override fun doGlStart() {
        super.doGlStart()

        host.messageLabel.isVisible = true
        host.messageLabel.ensureLabel().text = """
        ${Strings.get("Arrange the landscape on the screen")}
        ${Strings.get("Zoom with your fingers")}
        """.trimIndent()

        screen.invalidate()
        landscapeNest.setDecorVisible(false)
        landscapeNest.setInfoType("manifest")

        val touchController = landscapeNest.getTouchController()
        touchController.setLocked(true)
        touchController.transformEvent.add(::onPanStateChange)
        touchController.scrollEvent.add(::onLandscapeTransformingChange)

        // This sets the first visibility from the current touch state, before any event arrives.
        updateMessageLabelVisibility()
        updateControlsVisibility()
    }

    override fun doLayout() {

    }

    private fun onPanStateChange(o: Any?) {
        updateMessageLabelVisibility()
    }

    private fun onLandscapeTransformingChange(o: Any?) {
        updateControlsVisibility()
    }

    private fun updateControlsVisibility() {
        // Both containers are hidden while a transform is active and shown again when it ends.
        val isMdOrMore = !landscapeNest.getTouchController().isTransformActive()
        screen.topContainer.isVisible = isMdOrMore
        screen.bottomContainer.isVisible = isMdOrMore
    }

    private fun updateMessageLabelVisibility() {
        // The instruction label is hidden while a zoom is active.
        val isRegular = !landscapeNest.getTouchController().isZoomActive()
        host.messageLabel.isVisible = isRegular
    }
}
