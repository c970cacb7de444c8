package host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import app.activity.ActivityResultController
import app.debug.MainFragment
import app.quasarel.QuasaRelBase
import app.valdero.EditStep
import image.ImageData
import promo.BaseDialog
import promo.FeatureUnlockPrompt
import promo.PromoAction
import promo.WidgetItem
import promo.SettingsOptions
import rs.lib.mp.event.ObjectEventListener
import app.launcher.ValdeRoLauncher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.radar.YoRadar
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

    private val activity: Activity
        get() = win.fragment.requireActivity()

    /** The detected location was not taken: home goes back to the default location. */
    fun showDefault() = YoModel.locationManager.resetHomeToDefault()

    /** A short message at the bottom of the window, shown by show(). */
    fun createSnackbar(): AppSnackbar = AppSnackbar(activity)

    /** A new promo dialog, as the guides fill it in and show it with refresh(). */
    fun createDialog(): BaseDialog = createLocationFeed()

    /** The sale offer that DirectGuide stands for. */
    fun showDirectGuide() {
        maybeShowSale()
    }

    /** The rating prompt that SingletonGuide stands for. */
    fun showSingletonGuide() {
        onMainMenu()
    }

    /** Opens the radar screen. */
    fun openRadar() {
        onMainRefresh()
    }

    /** The radar (or map) can be opened for the window's location on this device. */
    fun isRadarAvailable(): Boolean {
        val info = LocationInfoCollection.getOrNull(win.model.location.mainResolvedId) ?: return false
        return YoModel.isMapAvailable && YoRadar.isRadarAvailable(info)
    }

    /** A plain alert: title, message, one button, shown by show(). */
    fun createAlertDialog(): AlertBuilder = AlertBuilder(activity)

    /** A message box with a title, a description and one button (the icon action), shown by refresh(). */
    fun createDialogBuilder(): WidgetItem {
        val context = activity
        return object : WidgetItem() {
            override fun refresh() {
                val action = icon
                val builder = AlertDialog.Builder(context)
                builder.setTitle(title)
                builder.setMessage(description)
                if (action != null) {
                    builder.setPositiveButton(action.text) { _, _ -> action.callback?.invoke() }
                }
                builder.show()
            }
        }
    }

    /**
     * Opens the sky editor (ValdeRo) on [landscapeId], at the EditStep.SKY_EDITOR step as the
     * organizer opens its edit steps; the window pauses meanwhile, and [callback] runs when the
     * user comes back from it (whatever the result).
     */
    fun openValdeRo(landscapeId: String, callback: () -> Unit) {
        val fragment = win.fragment as MainFragment
        val args = Bundle()
        args.putString("EXTRA_SCREEN", EditStep.SKY_EDITOR.getId())
        args.putString("landscapeId", landscapeId)
        val intent = ValdeRoLauncher.create(activity, Uri.parse(landscapeId), args)
        val controller = fragment.getActivityResultController()
        // 28: the sky editor's own request code, apart from the host's picker codes 24 and 26.
        val requestCode = 28
        fragment.onBeforeNativeWindowOpen2()
        controller.registerListener(requestCode, ObjectEventListener<ActivityResultController.ActivityResult> {
            fragment.onAfterNativeActivityClosed2()
            callback()
        })
        controller.startForFragment(requestCode, fragment, intent)
    }

    /** Shares plain text through the system's share sheet. */
    fun share(title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, title))
    }

    /** A game holds the screen: orientation locked and the screen kept on, until exitGameMode. */
    fun enterGameMode() {
        lockLandscapeOrientation()
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun exitGameMode() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        unlockLandscapeOrientation()
    }

    /** Builds and shows an AlertDialog in the form the window's pages call. */
    class AlertBuilder(activity: Activity) {
        private val builder = AlertDialog.Builder(activity)

        fun setTitle(title: String) {
            builder.setTitle(title)
        }

        fun setMessage(message: String) {
            builder.setMessage(message)
        }

        fun setPositiveButton(action: PromoAction) {
            builder.setPositiveButton(action.text) { _, _ -> action.callback?.invoke() }
        }

        fun setOnDismiss(onDismiss: () -> Unit) {
            builder.setOnDismissListener { onDismiss() }
        }

        fun show() {
            builder.show()
        }
    }
}
