/*
 * Declares the host operations a subclass must supply for the window it holds: dialogs, progress
 * and status text, requests for external, gallery or camera content, rectangle animation,
 * navigation, store, rating and sharing, and game pause and resume. The only concrete behaviour is
 * the landscape button tap, which records the tap in the general options, applies the options and
 * then calls the window's openPritaVan.
 */
package app.main

import promo.BaseDialog
import promo.FeatureUnlockPrompt
import promo.WidgetItem
import geom.Rect
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.weather.alert.WeatherAlertReport

abstract class WindowBridge(val window: YoWindow) {
    /**
     * A subclass that overrides this skips recording the tap and applying the options unless it
     * calls super.
     */
    open fun onLandscapeButtonTapped() {
        GeneralOptions.landscapeButtonTapped()
        YoModel.options.apply()
        window.openPritaVan()
    }

    abstract fun hasAccess(first: String, second: String, third: String): Boolean

    /**
     * The result comes back through callback rather than as a return value.
     */
    abstract fun handleRequest(request: WindowRequest, bounds: Rect.Bounds, callback: (Any?) -> Unit)

    abstract fun clearOverlay()

    abstract fun postDelayed(name: String, action: () -> Unit)

    abstract fun canGoBack(): Boolean

    abstract fun refresh()

    abstract fun getDialog(): BaseDialog?

    abstract fun setStatusText(text: String)

    abstract fun isOnline(): Boolean

    abstract fun showWeatherAlert(id: String, report: WeatherAlertReport)

    abstract fun hideDialog()

    abstract fun hideProgress()

    abstract fun handleAction(first: String, second: String)

    abstract fun bindLandscape(viewModel: GeoLandscapeBindingDialogViewModel, callback: (Any?) -> Unit)

    abstract fun sendEvent(name: String, params: Map<String, Any?>?, callback: (Any?) -> Unit)

    abstract fun openSettings()

    abstract fun openStore()

    abstract fun showRating()

    abstract fun shareApp()

    abstract fun restartGame()

    abstract fun pauseGame()

    abstract fun resumeGame()

    abstract fun closeWindow()

    abstract fun animateRect(name: String, from: Rect, to: Rect, callback: (String, Boolean) -> Unit)

    abstract fun clearCache()

    abstract fun createFeatureUnlockPrompt(first: String, second: String, value: Int): FeatureUnlockPrompt?

    abstract fun focusWindow()

    abstract fun getWidgetItem(): WidgetItem?

    sealed class WindowRequest {
        // External requests carry a uri, while GALLERY and CAMERA are single objects that carry no
        // data.
        data class External(val uri: String) : WindowRequest()

        data object GALLERY : WindowRequest()

        data object CAMERA : WindowRequest()
    }

    enum class DoneOrBackResult {
        DONE,
        BACK,
    }
}
