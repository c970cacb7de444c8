/*
 * Lazily builds a TimeIndicator for the screen's current moment and keeps its time label in step.
 * obtainView creates it once, attaching a tap handler plus listeners on the moment model, view
 * size and inspector display cache, which dispose detaches. Moment and cache-index changes rerun
 * updateViewOptions, size changes re-layout the screen, and taps collapse the HUD when it is set
 * hidden. refresh needs obtainView first, since getView throws until then.
 */
package app.tablet

import app.landscape.ui2.TimeIndicator
import app.time.TimeUtils
import app.ui3.TapListener
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.model.options.UiOptions

class TopBarController(private val screen: WeatherHomeView) {
    private var view: TimeIndicator? = null
    private var binder: TapListener? = null

    private val momentListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateViewOptions()
        }
    }
    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateViewOptions()
        }
    }
    private val viewListener = object: ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            screen.refreshLayout()
        }
    }
    private val displayListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            updateHudVisibility()
        }
    }

    private fun updateHudVisibility() {
        if (!UiOptions.hud.isVisible) {
            screen.hud.collapse()
        }
    }

    private fun createView(): TimeIndicator {
        val momentModelHolder = screen.view.clientItemState
        val timeIndicator = TimeIndicator(momentModelHolder.momentModel.moment)
        this.view = timeIndicator
        val view = this.view!!
        view.source = screen.hudReadConflict
        view.isInteractive = true

        val binder = TapListener()

        binder.attach(view, displayListener)
        this.binder = binder
        momentModelHolder.momentModel.onChange.add(momentListener)
        view.onSizeChanged.add(viewListener)
        screen.inspectorFolderController.inspector.displayCache.onIndex.add(settingsListener)
        return view
    }

    fun dispose() {
        // Returns early when obtainView never ran, so there are no listeners to remove.
        view?: return
        binder?.detach()
        binder = null
        screen.view.clientItemState.momentModel.onChange.remove(momentListener)
        view!!.onSizeChanged.remove(viewListener)
        screen.inspectorFolderController.inspector.displayCache.onIndex.remove(settingsListener)
    }

    fun getView(): TimeIndicator {
        // Throws with a lateinit-style message when called before obtainView.
        return view ?: throw UninitializedPropertyAccessException("lateinit property view has not been initialized")
    }

    fun refresh() {
        updateViewOptions()
    }

    fun obtainView(): TimeIndicator {
        if (view == null) {
            createView()
        }
        return getView()
    }

    private fun updateViewOptions() {
        val momentModel = screen.view.clientItemState.momentModel
        val settingsScroller = screen.inspectorFolderController.inspector.displayCache
        val forecastTimeRange = screen.view.clientItemState.location.weather.forecast.longTermGmtRange
        // True once the moment's local time reaches the long-term forecast start, shifted into the
        // moment's time zone; false when no range exists.
        val isGreyedLayout = (forecastTimeRange != null
                && TimeUtils.compare(momentModel.moment.localTime, TimeUtils.toTimeZone(forecastTimeRange.start, momentModel.moment.timeZone), true) >= 0)

        val label = getView().getTimeLabel()
        // The date shows if timeOffset is 2, at night with cache index 1, or in the greyed case;
        // e.g. offset 0, night and index 1 shows it.
        label.setShowDate(screen.timeOffset == 2 || momentModel.isNight && settingsScroller.index == 1 || isGreyedLayout)
        // Blinking is enabled only while timeOffset is 0.
        label.setBlinkEnabled(screen.timeOffset == 0 && true)
    }


}
