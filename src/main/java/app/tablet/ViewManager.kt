/*
 * Creates the tablet time bar lazily and keeps it in step with the window's moment model, the
 * landscape lights, the license limit and a debug option. getViewOrCreate builds the bar on first
 * use and subscribes every listener; dispose unsubscribes them. Moments flow both ways:
 * momentListener copies the model's moment into the bar, and instantMomentListener pushes bar
 * edits back as the instant moment. momentListener unhooks instantMomentListener while it assigns,
 * so the copy is not sent straight back. detach and attach pause and resume following the model.
 */
package app.tablet

import app.theme.App
import app.core.Clock
import landscape.LandscapeDelta
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.time.Moment
import app.timebar.TimeBar
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class ViewManager(private val rootView: App) {
    private lateinit var view: TimeBar

    /**
     * License and option events are required on the main thread, and the resulting update is
     * deferred through rootView.tasks.
     */
    private val licenseListener = {
        Clock.mainThreadController().checkThread()
        rootView.tasks.post { updateLicenseLimit() }
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            Clock.mainThreadController().checkThread()
            rootView.tasks.post { updateMinHours() }
        }
    }

    /**
     * Only deltas that cover everything or the light change the tick offset.
     */
    private val contextDeltaListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as LandscapeDelta
            if (delta.all || delta.light) {
                updateLandscapeState()
            }
        }
    }

    private val momentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            view.moment.onChange.remove(instantMomentListener)
            val itemState = rootView.clientItemState
            val timelineMoment = itemState.momentModel.moment
            view.moment.assign(timelineMoment)
            view.moment.onChange.add(instantMomentListener)
        }
    }


    private val instantMomentListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            val landscapeHost = rootView.landscapeHost
            landscapeHost.playController.touchController.cancelInertia()
            val moment = view.moment
            rootView.clientItemState.momentModel.momentController.setInstantMoment(moment)
        }
    }

    /**
     * The view field is set first, because the update calls and listeners that follow all read it.
     */
    private fun createView(): TimeBar {
        val itemState = rootView.clientItemState
        val view = TimeBar(itemState.location, itemState.momentModel)
        this.view = view

        val landscapeContext = rootView.screen.landscapeController.context

        landscapeContext.changeEvent.add(contextDeltaListener)
        val m = itemState.momentModel.moment
        m.onChange.add(momentListener)
        view.getMoment().assign(m)
        view.getMoment().onChange.add(instantMomentListener)

        updateLandscapeState()
        updateLicenseLimit()

        YoModel.licenseManager.onChange.subscribe(licenseListener)
        updateMinHours()
        YoModel.options.onChange.add(optionsListener)

        return view
    }

    private fun updateLicenseLimit() {
        // Passes -1 unless the license is free, in which case the bar receives limitedDaysCount.
        var limitDays = -1
        val licenseManager = YoModel.licenseManager
        if (licenseManager.isFree()) {
            limitDays = licenseManager.limitedDaysCount
        }
        view.setMinorLimit(limitDays)
    }

    private fun updateMinHours() {
        view.setHoursVisible(DebugOptions.minHoursToFillScreen)
    }


    private fun updateLandscapeState() {
        val landscapeContext = rootView.screen.landscapeController.context
        val showCap = landscapeContext.lights.isOn()
        view.setTickOffset(showCap)
    }


    /**
     * licenseListener is removed even if the view never existed; the other listeners are added
     * only by createView, so they are removed only after it ran.
     */
    fun dispose() {
        YoModel.licenseManager.onChange.unsubscribe(licenseListener)
        if (::view.isInitialized) {
            view.moment.onChange.remove(instantMomentListener)
            val itemState = rootView.clientItemState
            itemState.momentModel.moment.onChange.remove(momentListener)
            rootView.screen.landscapeController.context.changeEvent.remove(contextDeltaListener)
            YoModel.options.onChange.remove(optionsListener)
        }
    }

    private var detached = false

    /** Whether the time bar holds the remote's focus. */
    var focused: Boolean
        get() = getViewOrCreate().isFocused
        set(value) = getViewOrCreate().setFocused(value)

    /** Stops the time bar following the window's moment (while no real location is known) until [attach]. */
    fun detach() {
        // Forces creation first, so that the listener about to be removed is registered; a second
        // detach returns early.
        getViewOrCreate()
        if (detached) return
        detached = true
        rootView.clientItemState.momentModel.moment.onChange.remove(momentListener)
    }

    /** Makes the time bar follow the window's moment again and brings it up to date. */
    fun attach() {
        if (!detached) return
        detached = false
        val m = rootView.clientItemState.momentModel.moment
        m.onChange.add(momentListener)
        // Calls the listener directly to copy the current moment into the bar at once.
        momentListener.onEvent(m)
    }

    fun getView(): TimeBar =
        view

    fun getViewOrCreate(): TimeBar {
        if (!::view.isInitialized) {
            view = createView()
        }
        return getView()
    }
}
