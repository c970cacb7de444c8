package app.tablet

import i18n.Strings
import app.ui4.UiButton
import rs.lib.mp.ui.SkinnedContainer

class ForecastButtonPanel : SkinnedContainer(createButton()) {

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
