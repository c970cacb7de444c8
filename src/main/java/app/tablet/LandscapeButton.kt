/*
 * Runs a round landscape button whose tap logs an analytics event and then runs a replaceable
 * action; by default that action opens a window on the clock's thread. The button dims its icon
 * while pressed, when the last recorded tap is unset or over 30 days old, or when no landscape was
 * ever selected, except in demo or test mode. While the button is on stage it re-checks this on
 * each options change through a listener. The listener is added by a posted task in doStageAdded
 * and removed again in doStageRemoved, which also closes any guide controller.
 */
package app.tablet

import app.theme.App
import app.header.CollectionGuide
import app.core.Clock
import app.core.DebugFlags
import rs.lib.mp.event.ObjectEventListener
import app.ui4.PulseHighlight
import app.ui4.UiButton
import app.scene.WeatherStage
import app.telemetry.Analytics
import app.time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class LandscapeButton(private val view: App) : UiButton() {
  private var transparent = false
  private var pressed = false
  private var guideController: CollectionGuide? = null
  private var minSizeScaled = false
  /**
   * Posting defers opening the window until after the tap handling finishes; defaultTapAction
   * keeps the original so tapAction can be swapped and later restored.
   */
  var defaultTapAction: () -> Unit = {
    Clock.getThreadController().post {
      view.win.openPritaVan()
    }
  }
  var tapAction = defaultTapAction

  private val optionsListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      // The post runs later, so the button may have been disposed by then; the check skips the
      // update in that case.
      threadController.post {
        if (isDisposed) return@post
        updateTransparency()
      }
    }
  }

  init {
    name = "landscapeButton"
    isInteractive = true
    setConsumesMotion(true)
    setFixedSize(true)
    this.icon = WeatherStage.instance.uiAtlas.requireImage("landscape")
    setBounds(view.screen.getButtonBounds())
  }

  private fun setTransparent(value: Boolean) {
    // Returning early on an unchanged flag avoids recolouring the icon on every options event.
    if (transparent == value) return
    transparent = value
    applyColor()
  }

  private fun updateTransparency() {
    val time = TimeUtils.now()
    val timestamp = GeneralOptions.landscapeButtonTapTimestamp
    // The button was never tapped or the last tap is older than 30 days
    val isTapStale = TimeUtils.isUnset(timestamp) || time > timestamp + 30L * 24 * 60 * 60 * 1000
    setTransparent(!DebugFlags.isDemoMode && !DebugFlags.isTestMode && (pressed || isTapStale || !GeneralOptions.wasAnyLandscapeSelected))
  }

  /**
   * The transparent state clears both the colour and the colour transform, while the opaque state
   * sets only the colour and leaves any transform in place.
   */
  private fun applyColor() {
    val icon = checkNotNull(this.icon)
    if (transparent) {
      icon.color = 0
      icon.setColorTransform(null)
    } else {
      icon.color = 0xFFFFFF
    }

  }
  @Suppress("unused")
  fun getGuideController() = guideController

  fun getView() = view

  /**
   * Only one guide controller may be attached at a time; pass null first to replace it, since null
   * is always accepted.
   */
  fun setGuideController(guide: CollectionGuide?) {
    if (guide != null && guideController != null) throw IllegalStateException("guideController is already set")
    guideController = guide
  }

  override fun onActivated() {
    Analytics.logEvent("landscape_button_action", null)
    tapAction()
  }

  fun onPress() {
    (upSkin as PulseHighlight).startHighlight()
    pressed = true
    updateTransparency()
  }

  fun onRelease() {
    (upSkin as PulseHighlight).stopHighlight()
    pressed = false
    updateTransparency()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    // The colour is reset first because setTransparent skips applyColor when the flag is
    // unchanged, so a stale icon colour would otherwise survive re-adding.
    checkNotNull(this.icon).color = 0xFFFFFF
    updateTransparency()
    // Multiplies only on the first stage add, so repeated add/remove cycles keep the same minimum size.
    if (!minSizeScaled) {
      minSizeScaled = true
      setMinWidth(getMinWidth() * 1.2f)
      setMinHeight(getMinHeight() * 1.2f)
    }
    Clock.getThreadController().post {
      if (isDisposed) return@post
      YoModel.options.onChange.add(optionsListener)
    }
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    // The posted removal runs after any registration task still queued from doStageAdded, provided
    // posted tasks run in order.
    Clock.getThreadController().post {YoModel.options.onChange.remove(optionsListener)}
    guideController?.close()
    YoModel.options.onChange.remove(optionsListener)
  }

  override fun setStyleName(value: String?) {
    myStyleName = value
  }

  /**
   * Keeps the style name locally, so the override returns this value; it defaults to
   * "round-button".
   */
  private var myStyleName: String? = "round-button"
  override fun getStyleName() = myStyleName
}
