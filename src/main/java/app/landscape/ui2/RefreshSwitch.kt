/*
 * A round refresh indicator: a circle bitmap with an icon centred on it, pivoted at its middle so
 * rotation turns it in place. Colours and alphas come from the stage uiManager's properties and
 * are reapplied whenever its dispatcher fires while the switch is on a stage. circle and icon are
 * lateinit and must be assigned before doInit runs, or accessing them throws.
 */
package app.landscape.ui2

import app.ui4.BaseControl
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBitmap

class RefreshSwitch : BaseControl() {
  lateinit var circle: TextureBitmap
  lateinit var icon: TextureBitmap

  private val refreshListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      applyColors()
    }
  }

  private var switchName = "RefreshSwitch"

  private fun applyColors() {
    val validator = requireStage().uiManager
    val backgroundColor = validator.getIntProperty("backgroundColor")
    val backgroundAlpha = validator.getFloatProperty("backgroundAlpha")
    circle.color = backgroundColor
    circle.alpha = backgroundAlpha
    val color = validator.getIntProperty("color")
    val alpha = validator.getFloatProperty("alpha")
    icon.color = color
    icon.alpha = alpha
  }

  override fun doInit() {
    circle.setFrameMode(2)
    addChild(circle)
    // The control's size comes from the circle alone, and the icon does not change it.
    setSize(circle.width, circle.height)
    pivotX = circle.width / 2
    pivotY = circle.height / 2
    icon.setFrameMode(2)
    addChild(icon)
    // Center the icon inside the circle
    icon.x = circle.width / 2 - icon.width / 2
    icon.y = circle.height / 2 - icon.height / 2
  }

  override fun doStageAdded() {
    super.doStageAdded()
    // Added here and removed in doStageRemoved, so the uiManager holds the listener only while the
    // switch is on a stage.
    requireStage().uiManager.eventDispatcher.addListener(refreshListener)
    applyColors()
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    requireStage().uiManager.eventDispatcher.removeListener(refreshListener)
  }

  /**
   * The style name is fixed at RefreshSwitch, since nothing in the class changes switchName.
   */
  override fun getStyleName(): String? = switchName
}
