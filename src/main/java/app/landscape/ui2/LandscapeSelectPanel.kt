/*
 * Shows a preview bar over a WeatherHomeView: a non-interactive label plus Select and Cancel
 * buttons. Select saves the shown landscape for the current location when it differs from the
 * resolved one, and Cancel reopens the resolved landscape. Both do their model work on the
 * main-thread clock, then post back to the screen's thread controller to hide landscapeSettings.
 * The panel's visibility mirrors screen.landscapeSettings.visible and is reapplied on stage add,
 * on nest landscape changes and after each button action. Each posted block checks isDisposed,
 * because the panel can be disposed between the two hops.
 */
package app.landscape.ui2

import app.core.Clock
import app.layout.ContainerLayout
import app.layout.Layout
import app.layout.VerticalLayout
import app.tablet.WeatherHomeView
import app.ui4.UiButton
import landscape2.LandscapeChangeEvent
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.ui.LayoutContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeSelectPanel(private val screen: WeatherHomeView) : LayoutContainer(create(screen)) {
  private val onSelectListener = object : ObjectEventListener<UiButton> {
    override fun onEvent(value: UiButton) {
      // Both ids are read on the click's thread before hopping, and checkNotNull throws if the
      // location has no id.
      val landscapeId = screen.landscape.requireInfo().id
      val location = screen.view.clientItemState.location
      val locationId = checkNotNull(location.id)
      Clock.mainThreadInstance().post {
        if (isDisposed) return@post
        // The landscape is saved on the info of the resolved city id, not on the raw location id.
        val cityId = location.locationManager.resolveCityId(locationId)
        val info = LocationInfoCollection.get(cityId)
        // Store the previewed landscape only when it differs from the current one
        if (YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId) != landscapeId) {
          info.setLandscapeId(landscapeId)
          info.apply()
          // After the info is applied, the location manager is invalidated and applied so the new
          // landscape mapping is picked up.
          location.locationManager.invalidate()
          location.locationManager.apply()
        }
        screen.threadController.post {
          if (isDisposed) return@post
          screen.landscapeSettings.visible = false
          applyScreenState()
        }
      }
    }
  }

  private val onCancelListener = object : ObjectEventListener<UiButton> {
    override fun onEvent(value: UiButton) {
      // Both the location id and the window are captured before the first post, so the later
      // blocks use this exact window.
      val settings = screen.view.win
      val locationId = checkNotNull(settings.momentContext.location.id)
      Clock.mainThreadInstance().post {
        if (isDisposed) return@post
        // The id resolved here is the one the location would show without the preview, so
        // reopening it undoes the preview.
        val originalId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        threadController.post {
          if (isDisposed) return@post
          settings.openLandscape(originalId, false)
          screen.landscapeSettings.visible = false
          applyScreenState()
        }
      }
    }
  }

  private val onStateChanged: (LandscapeChangeEvent) -> Unit = { _ ->
    applyScreenState()
  }

  init {
    val hint = UiButton()
    hint.isInteractive = false
    hint.initialize()
    hint.setText(Strings.get("Landscape") + " - " + Strings.get("Preview"))
    hint.revalidate()
    addChild(hint)

    // Spacing scales with stage density, so the screen must already have a stage when the panel is
    // built, or requireStage throws.
    val scale = screen.requireStage().uiManager.getDensityScale()
    val buttonsLayout = ContainerLayout()
    buttonsLayout.setItemSpacing(20 * scale)
    buttonsLayout.setMainAlignment(2)
    val buttons = LayoutContainer(buttonsLayout)
    addChild(buttons)

    val select = UiButton()
    select.initialize()
    select.setText(Strings.get("Select"))
    buttons.addChild(select)
    select.onClick.addListener(onSelectListener)

    val cancel = UiButton()
    cancel.initialize()
    cancel.setText(Strings.get("Cancel"))
    buttons.addChild(cancel)
    cancel.onClick.addListener(onCancelListener)
    buttons.revalidate()

    // Registered here and removed in doDispose, so the nest does not keep calling a disposed
    // panel.
    screen.landscapeController.nest.landscapeChanged.add(onStateChanged)
  }

  private fun applyScreenState() {
    // Visibility is copied from the settings flag, not kept in the panel, so every caller just
    // reapplies it.
    isVisible = screen.landscapeSettings.visible
    invalidate()
    revalidate()
  }

  override fun doDispose() {
    screen.landscapeController.nest.landscapeChanged.remove(onStateChanged)
    super.doDispose()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    applyScreenState()
  }

  companion object {
    /**
     * Runs before the superclass constructor gets its layout, so it can use only the screen
     * argument and not instance state.
     */
    private fun create(screen: WeatherHomeView): Layout {
      val scale = screen.requireStage().uiManager.getDensityScale()
      val layout = VerticalLayout()
      layout.setItemSpacing(20 * scale)
      layout.setCrossAlignment(5)
      return layout
    }
  }
}
