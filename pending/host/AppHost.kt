package host

import app.quasarel.QuasaRelBase
import image.ImageData
import promo.BaseDialog
import promo.FeatureUnlockPrompt
import promo.SettingsOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.PritaVanResult
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The platform side of the main window: what the shared window asks of the device UI (dialogs,
 * e-mail, pickers, screen orientation, the landscape organizer and editor). One subclass per
 * platform fills it in; the Android one is yo.app.WizardHost.
 */
abstract class AppHost(val win: QuasaRelBase) {

    /** Where a picked image comes from. */
    sealed class ImageSource {
        object Gallery : ImageSource()
        object Camera : ImageSource()
        class Url(val url: String) : ImageSource()
    }

    abstract fun sendEmail(email: String, subject: String, text: String): Boolean

    abstract fun showMessage(title: String, message: String)

    abstract fun refreshLandscapes()

    abstract fun lockLandscapeOrientation()

    abstract fun unlockLandscapeOrientation()

    abstract fun onLandscapeStorageCheck()

    abstract fun createSettingsOptions(): SettingsOptions

    abstract fun selectLandscape(landscapeId: String, callback: () -> Unit)

    abstract fun isWallpaperAvailable(): Boolean

    /**
     * Back pressed on the main screen with nothing left to close: the app leaves, as the main
     * screen is the root of its task.
     */
    open fun onBackPressedFromMain() {
        win.fragment.requireActivity().finish()
    }

    abstract fun createLocationFeed(): BaseDialog

    abstract fun confirmSetHome(locationId: String)

    /** True when the host consumed the back press. */
    abstract fun handleBack(): Boolean

    abstract fun showWeatherAlert(locationId: String, alertReport: WeatherAlertReport)

    abstract fun onPhotoCleared()

    abstract fun openGallery()

    abstract fun showLandscapeBinding(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit)

    abstract fun showTvOrMainLoad(landscapeId: String?, params: Map<*, *>?, callback: ((PritaVanResult) -> Unit)?)

    abstract fun onDaydreamStart()

    abstract fun onMainRefresh()

    abstract fun onMainMenu()

    abstract fun onMainScroll()

    abstract fun maybeShowSale()

    abstract fun onTvAction()

    abstract fun markSaleSeen()

    abstract fun showLandscapeEdit(landscapeId: String, photo: ImageData, secondaryPhoto: ImageData?, callback: (Any?, Any?) -> Unit)

    abstract fun onMainResume()

    abstract fun createPhotoSource(featureName: String?, description: String?, durationDays: Int): FeatureUnlockPrompt

    abstract fun pickImageFrom(source: ImageSource, format: ImageData.Format, callback: (ImageData?) -> Unit)
}
