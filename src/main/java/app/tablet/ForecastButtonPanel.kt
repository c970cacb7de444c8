package app.tablet

import i18n.Strings
import app.ui4.UiButton
import rs.lib.mp.ui.SkinnedContainer

class ForecastButtonPanel : SkinnedContainer(createButton()) {
    private var columnCount = 1

    /** Buttons per row: the panel's button takes one column of the panel's width. */
    fun setColumnCount(value: Int) {
        if (columnCount == value) return
        columnCount = value
        invalidate()
    }

    override fun onValidate() {
        super.onValidate()
        // Inside the layout guard, so the content's resize does not start another validation.
        layingOut = true
        if (columnCount > 1) content?.width = width / columnCount
        layingOut = false
    }

    /**
     * Styling waits until the panel is added, because the stage and its theme font are needed. The
     * button only shows a label; it never takes input.
     */
    override fun doAdded() {
        val style = requireStage().uiManager.requireRoot().mediumFontStyle
        val button = content as UiButton
        button.fontStyle = style
        val label = button.ensureLabel()
        label.text = Strings.translate("Weather forecast")
        button.isInteractive = false
        button.revalidate()
    }

    companion object {
        private fun createButton(): UiButton {
            return UiButton()
        }
    }
}
