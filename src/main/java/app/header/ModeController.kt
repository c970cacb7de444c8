/*
 * Configures the header's right-hand "more" button and can run a pulse highlight on it for
 * free-license users during a sale. setup() styles the button and hooks its click and
 * added-to-stage listeners. When the button first reaches the stage, the highlight conditions are
 * checked on the main thread and the highlight is started through the header's thread controller.
 * A click stops any highlight and opens the overflow menu. refreshSkin() sets initialized, which
 * turns any still-queued highlight or menu post into a no-op; dispose() calls it and then unhooks
 * both listeners. The button's upSkin is cast to PulseHighlight throughout.
 */
package app.header

import app.core.Clock
import app.debug.MainFragment
import app.core.DebugFlags
import app.core.Log2
import app.scene.WeatherStage
import app.ui4.PulseHighlight
import app.ui4.UiButton
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBitmap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class ModeController(private val header: HeaderBar) {
    private val onAddedToStage = object : EventListener {
        override fun onEvent() {
            // Removing itself first means the sale check runs only on the first addition to the
            // stage.
            moreButton.onAddedToStage.removeListener(this)
            Clock.mainThreadInstance().post {
                var wasSaleFeatureSeen = false
                val model = YoModel
                if (model.licenseManager.isSaleMode) {
                    val saleFeatureId = model.licenseManager.discountSaleFeatureId
                    // A sale without a feature id counts as seen, so no highlight follows.
                    wasSaleFeatureSeen = saleFeatureId == null || GeneralOptions.wasFeatureSeen(saleFeatureId)
                }
                // All five conditions must hold. For example, a free user in sale mode with an
                // unseen feature still gets no highlight until the tutorial is complete and the
                // landscape button has been tapped.
                val highlight = model.licenseManager.isFree()
                        && GeneralOptions.isTutorialComplete
                        && GeneralOptions.wasLandscapeButtonTapped
                        && model.licenseManager.isSaleMode
                        && !wasSaleFeatureSeen

                if (highlight) {
                    // initialized is read when the posted block runs, not when it is queued, so a
                    // refreshSkin() call in between cancels the highlight.
                    header.threadController.post {
                        if (!initialized) {
                            (moreButton.upSkin as PulseHighlight).startHighlight()
                        }
                    }
                }
            }
        }
    }
    private val onSkinChanged = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            // The pulse is stopped before the menu is posted, so it does not keep running behind
            // the open menu.
            val skin = moreButton.upSkin as PulseHighlight
            if (skin.highlighting) {
                skin.stopHighlight()
            }
            Clock.mainThreadInstance().post {
                if (!initialized) {
                    (header.getLandscapeContext().winHandler.win.fragment as MainFragment).getOverflowMenuController().open()
                }
            }
        }
    }
    private val moreButton: UiButton
        get() = header.rightButton

    /**
     * Set by [refreshSkin]; pending highlight actions do nothing after that.
     */
    private var initialized: Boolean = false

    /**
     * Stops the highlight and blocks any pending one.
     */
    fun refreshSkin() {
        initialized = true
        // The skin is only touched while the button is on a stage.
        if (moreButton.stage != null) {
            val skin: PulseHighlight = moreButton.upSkin as PulseHighlight
            if (skin.highlighting) {
                try {
                    skin.stopHighlight()
                } catch (e: Exception) {
                    val message = """
                        Unexpected crash, cause...
                        ${Log2.getStackTrace(e)}
                        """.trimIndent()
                    // Release builds turn a failure to stop the highlight into an
                    // IllegalStateException carrying the stack trace. Other builds only log it.
                    if (DebugFlags.releaseBuild) {
                        throw IllegalStateException(message)
                    } else {
                        Log2.logSevere(message)
                    }
                }
            }
        }
    }

    fun setup() {
        val landscapeContext = header.getLandscapeContext()
        val stage = landscapeContext.screen.requireStage()
        val uiScale = stage.uiManager.scale
        val uiAtlas = WeatherStage.instance.uiAtlas

        if (landscapeContext.windowHeight == 2) {
            moreButton.isVisible = false
        }
        // Padding on each side is the title font size scaled by the UI scale. For example, 20 ×
        // 1.5 gives 30 on the left and 30 on the right.
        moreButton.leftPadding = header.titleFontSize * uiScale
        moreButton.rightPadding = header.titleFontSize * uiScale
        moreButton.setWidth(header.buttonSize.toFloat())
        moreButton.icon = TextureBitmap(uiAtlas.requireRegion("ic_more_vert_white_24dp"))
        moreButton.alphaKey = "alpha"

        moreButton.onClick.addListener(onSkinChanged)
        moreButton.onAddedToStage.addListener(onAddedToStage)
    }

    /**
     * Stops the highlight and lets go of the more button's events.
     */
    fun dispose() {
        refreshSkin()
        moreButton.onClick.removeListener(onSkinChanged)
        moreButton.onAddedToStage.removeListener(onAddedToStage)
    }

}
