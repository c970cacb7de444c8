/*
 * Drives a pull-to-refresh indicator from the landscape touch controller's events. During inertia,
 * the pull distance from the touch start sets the switch's alphas and rotation and shifts it down.
 * When inertia ends, the offset resets, and a pull of more than 60 units posts a weather load.
 * applyPosition either places the switch directly or, when inertia is inactive and the switch is
 * visible, tweens its y back to the target while a frame listener keeps the indicator in step.
 * getView must create the switch before any position takes effect, and detach removes the touch
 * listeners and the tween.
 */
package app.landscape.ui2

import animator.Animation
import animator.AnimationListenerAdapter
import animator.Tween
import app.core.Clock
import app.flags.AppBuildInfo
import app.tablet.WeatherHomeView
import app.ui4.BaseControl
import math.MathUtil
import landscape.pixi.tween.DisplayObjectTweens
import landscape2.LandscapeTouchController
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import java.util.HashMap
import kotlin.math.PI
import kotlin.math.max

open class PullRefreshController(private val screen: WeatherHomeView) {
  private var switchView: RefreshSwitch? = null
  private var tween: Tween? = null
  /**
   * NaN means nothing has been applied yet, and since NaN equals nothing, the first setTarget and
   * applyPosition calls always go through.
   */
  private var lastY = Float.NaN
  private var lastX = Float.NaN
  private var targetX = Float.NaN
  private var targetY = Float.NaN
  private var scrollOffset = Float.NaN
  private var pullDistance = Float.NaN

  private val noOpListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
    }
  }

  private val frameListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      scrollOffset = 0f
      applyPosition()
      // A pull longer than 60 units requests a weather update
      if (pullDistance > 60) {
        postRefreshRequest()
      }
    }
  }

  private fun postRefreshRequest() {
    Clock.mainThreadInstance().post {
      // No new load is started while the location's weather still holds a weatherTask.
      if (screen.view.clientItemState.location.weather.weatherTask != null) {
        return@post
      }
      val info: MutableMap<String, String> = HashMap()
      info["name"] = "pull_update_weather"
      screen.view.loadWeather()
    }
  }

  private val scrollListener = object : ObjectEventListener<PixiEvent> {
    override fun onEvent(value: PixiEvent) {
      // Component 1 of the touch start is compared with the event's y2, and upward movement is
      // clamped to 0. Example: a 150 px pull at density 2.5 gives pullDistance 60, so alpha is
      // full and rotation is PI.
      val touchStart = checkNotNull(findModel().getTouchStart())
      val y2 = value.y2
      val y1 = touchStart.components[1]
      val dy = max(0f, y2 - y1)
      pullDistance = dy / AppBuildInfo.density
      updateIndicator(pullDistance)
      scrollOffset = dy
      applyPosition()
    }
  }

  private val tweenListener: Animation.Listener = object : AnimationListenerAdapter() {
    override fun onAnimationEnd(animation: Animation) {
      // When the tween ends, the per-frame indicator updates stop.
      val dispatcher = checkNotNull(screen.view.stage.frameEvent)
      dispatcher.removeListener(positionListener)
    }
  }

  private val positionListener = object : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
      val switchView = checkNotNull(switchView)
      // A NaN y means the switch has not been positioned yet.
      if (switchView.y.isNaN()) return
      // While the switch tweens back, its remaining distance above the target drives the
      // indicator, so the switch fades and unwinds as it returns.
      val dist = max(0f, switchView.y - targetY)
      updateIndicator(dist / AppBuildInfo.density)
    }
  }

  private fun findModel(): LandscapeTouchController {
    return screen.landscapeController.nest.getTouchController()
  }

  init {
    val touchController = findModel()
    touchController.dragEvent.addListener(noOpListener)
    touchController.inertiaEvent.addListener(scrollListener)
    touchController.inertiaEndEvent.addListener(frameListener)
  }

  fun getView(): BaseControl {
    // The switch is created and initialized once, on the first call, and reused after that.
    var c = switchView
    if (c == null) {
      c = RefreshSwitch()
      switchView = c
      c.initialize()
    }
    return c
  }

  fun setTarget(x: Float, y: Float) {
    // An unchanged target returns early, which keeps the running tween from being restarted.
    if (targetX == x && targetY == y) {
      return
    }
    targetX = x
    targetY = y
    applyPosition()
  }

  private fun applyPosition() {
    val switchView = switchView ?: return
    val nextX = targetX
    val nextY = targetY + scrollOffset
    if (lastX == nextX && lastY == nextY) {
      return
    }
    lastX = nextX
    lastY = nextY
    // Animate back to the target unless the finger is still dragging or the switch is hidden
    if (!findModel().isInertiaActive() && switchView.alpha != 0f) {
      var tween = tween
      // A single tween is reused: 400 ms on the switch's y, with the end listener attached once.
      if (tween == null) {
        tween = DisplayObjectTweens.yTween(switchView)
        tween.duration = 400L
        this.tween = tween
        tween.addListener(tweenListener)
      }
      tween.end = nextY
      // A playing tween is stopped first so that play restarts it toward the new end value.
      if (tween.isPlaying) {
        tween.stop()
      }
      tween.play()
      val dispatcher = checkNotNull(screen.view.stage.frameEvent)
      dispatcher.addListener(positionListener)
      return
    }
    switchView.x = lastX
    switchView.y = lastY
  }

  protected fun updateIndicator(distance: Float) {
    // Both alphas map the 5 to 60 range and start from 0 at 5. Past 60 the icon jumps to full
    // alpha instead of 0.7, marking that release will refresh.
    val alpha = MathUtil.map(distance, 5f, 60f, 0f, 1f)
    val switchView = switchView ?: return
    switchView.alpha = alpha
    var iconAlpha = MathUtil.map(distance, 5f, 60f, 0f, 0.7f)
    if (distance > 60) iconAlpha = 1f
    // The icon alpha is scaled by the theme's alpha property, so a dimmed theme stays dimmed.
    val alphaProperty = switchView.requireStage().uiManager.getFloatProperty("alpha")
    switchView.icon.alpha = iconAlpha * alphaProperty
    // Rotation grows by PI per 60 units, which is half a turn at the refresh threshold.
    switchView.rotation = (PI * distance / 60).toFloat()
  }

  fun detach() {
    val controller = findModel()
    controller.dragEvent.removeListener(noOpListener)
    controller.inertiaEvent.removeListener(scrollListener)
    controller.inertiaEndEvent.removeListener(frameListener)
    val tween = tween
    if (tween != null) {
      // The tween is finished, then stopped and dropped. The frame listener is removed only if it
      // is still registered.
      tween.finish()
      tween.stop()
      this.tween = null
      val dispatcher = checkNotNull(screen.view.stage.frameEvent)
      if (dispatcher.containsListener(positionListener)) dispatcher.removeListener(positionListener)
    }
  }
}
