/*
 * Lazily creates a ForecastPanel bound two ways to the client moment model and keeps its start day
 * offset in step with the license state. Changes to the model moment are copied into the view with
 * updating set, so the view's own change listener does not write them back. Changes made on the
 * view cancel touch inertia and are copied into the model. License changes post updateLicenseDays
 * to the stage thread unless the app is disposing. dispose detaches all three listeners and the
 * view, but only if the view was ever created.
 */
package app.tablet

import app.forecast.ForecastPanel
import app.main.MomentModelHolder
import app.theme.App
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel

class LicenseTimeController(private val rootView: App) {
    lateinit var view: ForecastPanel
        private set
    /**
     * Starts true so the view's moment listener ignores the initial assign done in createView;
     * reset to false afterwards.
     */
    private var updating = true
    private val momentListener = ObjectEventListener { moment: Moment ->
        updating = true
        val momentModel = rootView.clientItemState.momentModel
        view.getMoment().assign(momentModel.moment)
        updating = false
    }
    private val momentSeekListener = ObjectEventListener { moment: Moment ->
        if (updating) return@ObjectEventListener
        rootView.landscapeHost.playController.touchController.cancelInertia()
        rootView.clientItemState.momentModel.moment.assign(view.getMoment())
    }
    private val licenseListener: () -> Unit = {
        if (!rootView.isDisposing) {
            rootView.stage.threadController.post {
                updateLicenseDays()
            }
        }
    }

    private fun createView(): ForecastPanel {
        val screen = rootView
        val stage = screen.stage
        val scale = stage.uiManager.scale
        val mm: MomentModelHolder = screen.clientItemState
        mm.momentModel.moment.onChange.add(momentListener)
        val v = ForecastPanel(mm.location)
        view = v
        v.setTileSelectionActive(true)
        // The seek listener is attached before the initial assign, while updating is still true,
        // so that assign is not echoed into the model.
        v.getMoment().onChange.add(momentSeekListener)
        v.getMoment().assign(mm.momentModel.moment)
        v.padding = (20 * scale).toInt()
        updating = false
        updateLicenseDays()
        YoModel.licenseManager.onChange.subscribe(licenseListener)
        return view
    }

    private fun updateLicenseDays() {
        val licenseManager = YoModel.licenseManager
        // A free license passes limitedDaysCount; any other license passes -1.
        val value: Int = if (licenseManager.isFree()) licenseManager.limitedDaysCount else -1
        view.setStartDayOffset(value)
    }

    fun getOrCreateView(): ForecastPanel {
        // The view is created once and returned on later calls.
        if (!::view.isInitialized) {
            view = createView()
        }
        return view
    }

    fun dispose() {
        // Nothing was subscribed if the view was never created, so there is nothing to detach.
        if (::view.isInitialized) {
            YoModel.licenseManager.onChange.unsubscribe(licenseListener)
            rootView.clientItemState.momentModel.moment.onChange.remove(momentListener)
            view.getMoment().onChange.remove(momentSeekListener)
            view.dispose()
        }
    }
}
