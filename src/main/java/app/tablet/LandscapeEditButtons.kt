/*
 * Manages a container holding a "Restore view" button and a "Save" button, shown while the
 * landscape touch controller reports a transform or zoom, or while either button is in state 2,
 * and only when the screen's time offset is zero. updateButtons recomputes this on scroll events
 * and button state changes. When visibility flips, it refreshes the layout and moves the container
 * between activeY and inactiveY with a 500 ms tween on its x coordinate, unless showInstant asked
 * for one unanimated change. Restore animates the scene to a chosen transform and then updates the
 * info or manifest, and Save dispatches an info update. attachListeners undoes every subscription
 * and stops the tween.
 */
package app.tablet

import animator.Animation
import animator.Tween
import i18n.Strings
import landscape2.Landscape
import landscape2.LandscapeView2
import landscape2.LandscapeTouchController
import app.layout.ContainerLayout
import app.core.Log2
import rs.lib.mp.event.Event
import app.ui4.UiButton
import rs.lib.mp.pixi.PixiStage as Stage
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.ui.LayoutContainer
import app.scene.WeatherStage
import landscape.pixi.tween.DisplayObjectTweens
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeEditButtons(private val screen: WeatherHomeView) {
  private val container: LayoutContainer
  private var visible = false
  private val restoreButton: UiButton
  private val saveButton: UiButton
  private var activeY = 0
  private var inactiveY = 0
  private var tween: Tween? = null
  private var instantShow = false
  /**
   * NaN never compares equal, so the first animateTo call can never return early.
   */
  private var currentY = Float.NaN

  init {
    val uiManager = stage().uiManager
    val stylePack = uiManager.requireRoot()
    val scale = uiManager.getDensityScale()
    Strings.localeChanged.add(::onLocaleChange)
    getModel().scrollEvent.add(::onPanStateChange)
    // Item spacing is 4 units scaled by screen density.
    container = LayoutContainer(ContainerLayout().apply {setItemSpacing(4 * scale)})

    restoreButton = UiButton().apply {
      setConsumesMotion(true)
      initialize()
      ensureLabel().apply {
        fontStyle = stylePack.smallFontStyle
      }
      setBounds(screen.hudReadConflict)
      iconAlign = 0
      iconGap = 2 * scale
      icon = WeatherStage.instance.uiAtlas.requireImage("undo")
      onClick.add(::onRestoreAction)
      onStateChange.add(::onButtonStateChange)
      ensureLabel().text = Strings.translate("Restore view")
    }
    container.addChild(restoreButton)

    saveButton = UiButton().apply {
      setConsumesMotion(true)
      name = "action-button"
      initialize()
      ensureLabel().style = stylePack.smallFontStyle
      setBounds(screen.hudReadConflict)
      iconAlign = 0
      iconGap = 2 * scale
      onClick.add(::onSaveAction)
      onStateChange.add(::onButtonStateChange)
      ensureLabel().text = Strings.translate("Save")
    }
    container.addChild(saveButton)

    updateButtons()
  }

  /**
   * Kept as one lambda instance so the exact reference added to the info event can later be
   * removed.
   */
  private val refreshAction: () -> Unit = { getModel().stopInertia() }

  private fun updateButtons() {
    // For example, a zoom in progress with timeOffset 0 gives true, but the same zoom with any
    // other offset gives false.
    val visible = (getModel().isTransformActive() || getModel().isZoomActive() || restoreButton.getState() == 2 || saveButton.getState() == 2) && screen.timeOffset == 0
    if (this.visible == visible) return
    this.visible = visible
    screen.refreshLayout()

    val screenModel = screen.landscapeController.nest

    if (visible) {
      // onLandscapeSwitch and refreshAction are registered only while the buttons are visible and
      // are dropped when they hide.
      screenModel.landscapeChanged.add(::onLandscapeSwitch)
      screenModel.getInfoEvent().add(refreshAction)
    } else {
      screenModel.landscapeChanged.remove(::onLandscapeSwitch)
      screenModel.getInfoEvent().remove(refreshAction)
    }

    // Save is hidden whenever the info type is "manifest", whichever way visibility went.
    saveButton.isVisible = screenModel.getInfoType() != "manifest"

    // The instant flag is consumed here; when visibility did not change, the early return above
    // leaves it set for the next change.
    if (this.instantShow) {
      this.instantShow = false
      container.isVisible = visible
      return
    }

    if (visible) {
      // Showing animates only once the container is attached to a parent, but hiding always
      // animates.
      if (container.parent != null) {
        animateTo(activeY.toFloat())
      }
    } else {
      animateTo(inactiveY.toFloat())
    }
  }

  private fun refreshButtonLabels() {
    restoreButton.ensureLabel().text = Strings.translate("Restore view")
    restoreButton.invalidate()
    saveButton.ensureLabel().text = Strings.translate("Save")
    saveButton.invalidate()
  }


  private fun stage(): Stage {
    return getScreenModel().requireStage()
  }

  private fun getThreadController2(): ThreadController {
    return getScreenModel().threadController
  }

  private fun getModel(): LandscapeTouchController {
    return getScreenModel().getTouchController()
  }

  private fun onButtonStateChange(button: UiButton?) {

    // Only state 1 triggers a recompute; other state changes are ignored here.
    if ((button as UiButton).getState() == 1) {
      updateButtons()
    }
  }

  private fun onLandscapeSwitch(event: Event?) {
    getModel().stopInertia()
  }

  private fun onLocaleChange() {
    // Label text is refreshed on the screen's thread controller, not inside the locale event.
    getThreadController2().post { refreshButtonLabels() }
  }

  private fun onPanStateChange(value: Any?) {
    updateButtons()
  }

  /**
   * Picks the scene default, or for "manifest" a fit-to-screen scale with zero pan, or for "none"
   * the orientation's transform falling back to the default. Example: a screen of 800x600 and a
   * scene of 1600x900 give min(0.5, 0.667) = 0.5.
   */
  private fun onRestoreAction(button: UiButton) {
    val scene = getLandscape4().scene
    val orientation = getLandscape4().requireStage().orientation
    var transform: LandscapeTransform? = scene.defaultTransform
    if (getScreenModel().getInfoType() == "manifest") {
      val manifestTransform = LandscapeTransform()
      transform = manifestTransform
      manifestTransform.scale = Math.min(getScreenModel().width / getLandscape4().getSceneWidth(), getScreenModel().height / getLandscape4().getSceneHeight())
      manifestTransform.pan.values()[0] = 0f
      manifestTransform.pan.values()[1] = 0f
    } else if (getScreenModel().getInfoType() == "none") {
      val orientationTransform = getLandscape4().requireInfo().getOrientationInfo(orientation).transform
      transform = orientationTransform ?: scene.defaultTransform
    }

    val target = transform
    if (target != null) {
      // After the animation, "info" refreshes the orientation info and "manifest" stores the
      // target transform.
      scene.animateTransform(target) {
        if (getScreenModel().getInfoType() == "info") {
          getScreenModel().updateInfo(orientation, null)
        }

        if (getScreenModel().getInfoType() == "manifest") {
          getScreenModel().updateManifest(orientation, target)
        }
      }
    }
    // Inertia is stopped even when no transform was available to animate.
    getModel().stopInertia()
  }

  private fun onSaveAction(button: UiButton) {
    Log2.info("save")
    getScreenModel().dispatchInfoUpdate()
    getModel().stopInertia()
  }

  private val animationListener = object : Animation.Listener {
    override fun onAnimationCancel(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
      // At the end of a slide the container takes the current visibility flag, so it ends hidden
      // after sliding out.
      container.isVisible = isVisible()
    }

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
      container.isVisible = true
    }

  }

  /**
   * The first call only creates the tween and places the container directly. Later calls retarget
   * it, and a running tween is finished first so the new slide starts from its end point.
   */
  private fun animateTo(value: Float) {
    if (currentY == value) return
    currentY = value
    var tween = tween
    if (tween == null) {
      tween = DisplayObjectTweens.xTween(container)
      tween.setDuration(500)
      this.tween = tween
      container.x = value
      tween.addListener(animationListener)
      return
    }
    tween.target = value
    if (tween.isRunning()) {
      tween.finish()
    }
    tween.start()
  }

  fun attachListeners() {
    restoreButton.onClick.remove(::onRestoreAction)
    restoreButton.onStateChange.remove(::onButtonStateChange)
    saveButton.onClick.remove(::onSaveAction)
    saveButton.onStateChange.remove(::onButtonStateChange)
    Strings.localeChanged.remove(::onLocaleChange)
    getModel().scrollEvent.remove(::onPanStateChange)
    // onLandscapeSwitch was added only while visible, and refreshAction is removed only if it is
    // still registered.
    if (visible) {
      getScreenModel().landscapeChanged.remove(::onLandscapeSwitch)
    }
    if (getScreenModel().getInfoEvent().hasListenerFor(refreshAction)) {
      getScreenModel().getInfoEvent().remove(refreshAction)
    }
    tween?.stop()
  }

  fun getLandscape4(): Landscape {
    return getScreenModel().landscape
  }

  @Suppress("MemberVisibilityCanBePrivate")
  fun getScreenModel(): LandscapeView2 {
    return screen.landscapeController.nest
  }

  fun getContainer(): LayoutContainer {
    return container
  }

  fun isVisible(): Boolean {
    return visible
  }

  fun showInstant() {
    instantShow = true
    updateButtons()
  }

  /**
   * A changed position is animated right away only when it matches the current state; otherwise it
   * is used at the next switch.
   */
  fun setInactiveY(value: Int) {
    if (inactiveY == value) return
    inactiveY = value
    if (!visible) animateTo(value.toFloat())
  }

  fun setActiveY(value: Int) {
    if (activeY == value) return
    activeY = value
    if (visible) animateTo(value.toFloat())
  }

  companion object {
  }
}
