/*
 * Implements the host callbacks that shared app logic calls into, turning each one into an Android
 * action on the window's current fragment: dialogs, intents, fragment transactions and orientation
 * changes. Most methods read window.fragment at call time and cast it to MainFragment or
 * TvFragment, so a call made while the other fragment type is showing throws ClassCastException.
 * Photo picking runs from pickImageFrom through the gallery, camera or URL branch into
 * loadPickedPhoto, which loads the bytes, prepares a JPEG and hands ImageData or null to the
 * caller's callback. The sale dialog, the landscape-storage check and PritaVan results read shared
 * model singletons such as YoModel, GeneralOptions and YoStorage.
 */
package yo.app

import app.debug.DebugMenu
import app.debug.MainFragment
import app.activity.ActivityResultController
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.binding.GeoBindingDialog
import storage.CameraPhotoUris
import camera.CameraIntents
import com.squareup.picasso.Picasso
import app.core.DebugFlags
import app.core.Log2
import daydream.DaydreamService as DaydreamWindow
import app.flags.AppBuildInfo
import host.AppHost
import i18n.Strings
import app.imagesource.ByteArraySource
import app.imagesource.ShareIntents
import image.ImageData
import app.photo.PreparePhotoTask
import app.android.BundleMapper
import app.android.DeviceUtils
import promo.BaseDialog
import promo.FeatureUnlockPrompt
import promo.SettingsOptions
import ui.promo.NewFeatureDialog
import ui.promo.PaidFeatureDialog
import app.resources2.IconIds
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.BytesLoadTask
import rs.lib.mp.task.CompositeTask
import settings.AndroidSettingsOptions
import calvedor.wizard.CalveDorFragment
import app.storage.LandscapeStorage2
import store.StoreNavigator
import text.CharClass
import app.quasarel.QuasaRelBase
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.PritaVanResult
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.tv.TvFragment

class WizardHost(awin: QuasaRelBase) : AppHost(awin) {
    /**
     * The same object passed to AppHost, kept typed as QuasaRelBase for window-specific calls such
     * as showSaveLandscapeDialog, getWindowType, threadController and onHostReady.
     */
    private val window: QuasaRelBase = awin

    /**
     * The save-landscape dialog is offered only when all three checks hold: the landscape was
     * modified, LandscapeStorage2 reports SAF available, and landscape storage is not yet
     * initialized. onLandscapeStorageCheck applies the last two checks without needing a result.
     */
    private fun onPritaVanResult(result: PritaVanResult) {
        if (result.isLandscapeModified && LandscapeStorage2.isSafAvailable()
            && !YoStorage.landscapeStorage.isInitialized()) {
            window.showSaveLandscapeDialog()
        }
    }

    private fun getFragment() = window.fragment

    /**
     * Throws ClassCastException when the window currently shows another fragment type, such as
     * TvFragment.
     */
    private fun getMainFragment() = getFragment() as MainFragment

    /**
     * requireActivity and requireContext throw IllegalStateException when the fragment is not
     * attached, so these accessors work only while it is.
     */
    fun getActivity2(): Activity = getFragment().requireActivity()

    fun getAppContext(): Context = getFragment().requireContext()

    /**
     * An unticked box leaves the -1 count that showSaleDialog stored. A ticked box schedules the
     * sale offer again with a count of 2 passed to GeneralOptions.
     */
    private fun saveSaleReminderChoice(remind: Boolean) {
        if (remind) {
            GeneralOptions.scheduleNextLaunchOffer("sale", 2)
        }
    }

    private fun openStorePage() {
        StoreNavigator.openPlayStore(getMainFragment().requireActivity())
    }

    private fun showSaleDialog() {
        // Stores -1 as the sale offer's next launch count before anything is shown. Only
        // saveSaleReminderChoice with a ticked box replaces it.
        GeneralOptions.setNextOfferLaunchCount("sale", -1);
        val discountPercent = YoModel.licenseManager.getDiscountPercent();
        val inflater = LayoutInflater.from(getFragment().getActivity())
        val layout = inflater.inflate(R.layout.sale_dialog_layout, null)

        run {
            val id = R.id.name;
            val textView = layout.findViewById(id) as TextView
            textView.text = "YoWindow - " + Strings.translate("Full Version")
        }
        run {
            val id = R.id.sale;
            val textView = layout.findViewById(id) as TextView
            textView.text = Strings.format("Sale! {0}% off", discountPercent.toString())
        }
        run {
            val id = R.id.summary;
            val textView = layout.findViewById(id) as TextView
            // Starts as a two-line text. When translateOrNull finds a translation for the forecast
            // line, the text is replaced by a three-item bulleted list.
            var text: String = """
            ${Strings.translate("No ads, no limitations, all landscapes available")}
            - ${Strings.translate("Forecast in notification area")}
            """.trimIndent()
            val forecastText = Strings.translateOrNull("Forecast in notification area");
            if (forecastText != null) {
               text = """
                - ${Strings.translate("No advertising")}
                - ${Strings.translate("All landscapes available")}
                - ${Strings.translate("Forecast in notification area")}
                """.trimIndent()
            }
            textView.text = text
        }

        val regularCheckbox = layout.findViewById(R.id.alert_checkbox) as CheckBox
        regularCheckbox.visibility = View.VISIBLE
        // Ticked by default, so closing the dialog without touching the box reschedules the offer.
        regularCheckbox.isChecked = true
        regularCheckbox.text = Strings.translate("Remind Me Later")

        val builder = androidx.appcompat.app.AlertDialog.Builder(getAppContext())
        builder.setView(layout).setCancelable(true)
        // The dialog is created before the button and image listeners are set, so their click
        // handlers can dismiss it.
        val dialog = builder.create()

        run {
            val id = R.id.add_button;
            val button = layout.findViewById(id) as Button
            button.text = Strings.translate("Get Full Version")
            button.setOnClickListener {
                openStorePage()
                dialog.dismiss()
            }
        }

        run {
            val id = R.id.image;
            val imageView = layout.findViewById(id) as ImageView
            imageView.setOnClickListener {
                openStorePage()
                dialog.dismiss()
            }
            var url = "http://" + YoModel.rootDomain + "/img/forever/sale"
            url += discountPercent.toString()
            var lang = Strings.languageOf(Strings.currentLocale())
            if ("uk" == lang) {
                lang = "ru"
            }
            // Languages that have a localized sale banner
            val acceptedLanguages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr"
            val acceptedLanguagesList = acceptedLanguages.split(",").toTypedArray()
            val languageId = if (CharClass.contains(acceptedLanguagesList, lang)) lang else "en"
            val banner = url + "/" + languageId + ".png"
            // Picasso shows the placeholder icon while the banner loads, and fit() resizes the
            // image to the ImageView's measured size.
            Picasso.get().load(banner).fit().placeholder(IconIds.placeholder).into(imageView)
        }

        dialog.setCanceledOnTouchOutside(true)
        // Cancelling through back or an outside touch also dismisses an Android dialog, so both
        // this listener and the dismiss listener record the checkbox. Button clicks go through
        // dismiss only.
        dialog.setOnCancelListener {
            saveSaleReminderChoice(regularCheckbox.isChecked);
        }

        val fragment = getFragment() as MainFragment
        dialog.setOnDismissListener {
            saveSaleReminderChoice(regularCheckbox.isChecked)
            // Pairs with the onBeforeNativeWindowOpen2 call made just before show, so every way of
            // closing reaches this hook.
            fragment.onAfterNativePopupClosed2()
        }

        fragment.onBeforeNativeWindowOpen2()
        dialog.show()
    }

    /**
     * The listener is registered under id 24 before the picker starts, so the result is routed
     * back to it. A result with no uri, for example a cancelled pick, yields null.
     */
    private fun pickImageFromGallery(callback: (ImageData?) -> Unit) {
        val intent = ShareIntents.photoPickerIntent
        val fragment = getFragment() as MainFragment
        val controller = fragment.getActivityResultController()
        val callbackId = 24
        controller.registerListener(callbackId, object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                val data = value.data
                val uri = data?.data
                if (uri != null) {
                    Log2.info("AuthorLandscape.Wizard", "picked photo $uri")
                    loadPickedPhoto(uri, callback)
                } else {
                    callback.invoke(null)
                }
            }
        })
        controller.startForFragment(callbackId, getFragment(), intent)
    }

    private fun pickImageFromCamera(callback: (ImageData?) -> Unit) {
        val context = getFragment().requireContext()
        // The camera app writes the photo to this uri, and the same uri is loaded after RESULT_OK.
        // If no uri or no capture intent can be made, the callback gets null at once and no
        // activity starts.
        val uri = CameraPhotoUris.createPhotoUri(context)
        if (uri == null) {
            callback.invoke(null)
            return
        }
        val activity = getFragment().requireActivity()
        val intent = CameraIntents.createCaptureIntent(activity, uri)
        if (intent == null) {
            callback.invoke(null)
            return
        }
        val fragment = getFragment() as MainFragment
        val controller = fragment.getActivityResultController()
        val callbackId = 26
        controller.registerListener(callbackId, object : ObjectEventListener<ActivityResultController.ActivityResult> {
            override fun onEvent(value: ActivityResultController.ActivityResult) {
                if (value.resultCode == Activity.RESULT_OK) {
                    loadPickedPhoto(uri, callback)
                } else {
                    callback.invoke(null)
                }
            }
        })
        controller.startForFragment(callbackId, getFragment(), intent)
    }

    /**
     * Runs PhotoUriLoadTask inside a CompositeTask. When the load finishes with bytes, a
     * PreparePhotoTask with 1920 is added to the same composite, and its JPEG output is wrapped in
     * ImageData. The callback fires from the composite's finish signal with whatever prepared
     * holds at that point.
     */
    private fun loadPickedPhoto(uri: Uri, callback: (ImageData?) -> Unit) {
        var prepared: ImageData? = null
        val composite = CompositeTask()
        val load = PhotoUriLoadTask(uri)
        load.onFinishSignal.add { _: Any? ->
            val bytes = load.bytes ?: return@add
            Log2.info("AuthorLandscape.Wizard", "picked photo bytes loaded")
            val source = ByteArraySource(bytes)
            val prepare = PreparePhotoTask(source, 1920)
            prepare.onFinishSignal.add { _: Any? ->
                Log2.info("AuthorLandscape.Wizard", "prepared photo for inference")
                // A null jpegBytes from the prepare task also leaves prepared null.
                prepared = prepare.jpegBytes?.let { jpegBytes ->
                    ImageData(jpegBytes)
                }
            }
            composite.add(prepare)
        }
        composite.add(load)
        composite.onFinishSignal.add { _: Any? ->
            callback.invoke(prepared)
        }
        composite.start()
    }

    /**
     * Returns true once the chooser is started. If no activity can handle it, shows a toast and
     * returns false.
     */
    override fun sendEmail(email: String, subject: String, text: String): Boolean {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.setType("message/rfc822")
        intent.setData(Uri.parse("mailto:"))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        return try {
            getFragment().startActivity(Intent.createChooser(intent, "Send mail..."))
            true
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(getActivity2(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
            false
        }
    }

    override fun showMessage(title: String, message: String) {
        val fragment = getFragment() as MainFragment
        fragment.getShareController().show(title, message)
    }

    /**
     * On MainFragment this runs the test controller, on TvFragment it retries location, and for
     * any other fragment type it does nothing.
     */
    override fun refreshLandscapes() {
        if (getFragment() is MainFragment) {
            val fragment = getFragment() as MainFragment
            fragment.getTestController().runTests()
        } else if (getFragment() is TvFragment) {
            val fragment = getFragment() as TvFragment
            fragment.retryLocation()
        }
    }

    /**
     * Forces portrait until unlockLandscapeOrientation restores the user's orientation setting.
     */
    override fun lockLandscapeOrientation() {
        getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onLandscapeStorageCheck() {
        if (LandscapeStorage2.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
            window.showSaveLandscapeDialog()
        }
    }

    override fun createSettingsOptions(): SettingsOptions {
        val context = getFragment().requireContext()
        return AndroidSettingsOptions(context)
    }

    override fun selectLandscape(landscapeId: String, callback: () -> Unit) {
        val fragment = getFragment() as MainFragment
        fragment.openMiriVo(landscapeId, callback)
    }

    /**
     * The result starts false and is set only when the wallpaper manager reports support, so any
     * exception inside the try leaves false. For example, on SDK 30 with setting allowed and
     * support present, the result is true even if neither intent resolves. On the Amazon store the
     * result is false before any check.
     */
    override fun isWallpaperAvailable(): Boolean {
        val allowed = YoModel.store != Store.AMAZON
        if (!allowed) return false
        var result = false
        val manager = WallpaperManager.getInstance(getFragment().getActivity())
        val name = ComponentName(getActivity2().getPackageName(), "yo.wallpaper.Wallpaper")
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, name)
        // Tries the intent that changes the live wallpaper directly to this package's
        // yo.wallpaper.Wallpaper first, then the generic chooser intent.
        var resolvable = DeviceUtils.isIntentResolvable(getFragment().requireActivity(), intent)
        if (!resolvable) {
            val chooserIntent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
            resolvable = DeviceUtils.isIntentResolvable(getFragment().requireActivity(), chooserIntent)
        }
        if (Build.VERSION.SDK_INT >= 30) {
            resolvable = true
        }
        try {
            // isSetWallpaperAllowed exists from API 24, so older devices skip this check.
            if (Build.VERSION.SDK_INT >= 24 && !manager.isSetWallpaperAllowed) {
                resolvable = false
            }
            if (manager.isWallpaperSupported) {
                result = resolvable
            }
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * Outside unit and UI tests this defers to AppHost. During tests it runs the fragment's
     * pending test action instead.
     */
    override fun onBackPressedFromMain() {
        val testRun = DebugFlags.isUnitTest || DebugFlags.isUiTest
        if (!testRun) {
            super.onBackPressedFromMain()
            return
        }
        val fragment = getFragment() as MainFragment
        fragment.handlePendingTestAction()
    }

    override fun unlockLandscapeOrientation() {
        getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun createLocationFeed(): BaseDialog {
        val context = getFragment().requireContext()
        return NewFeatureDialog(context)
    }

    /**
     * Yes pins the location as the fixed home, switches geolocation off and applies both through
     * the location manager. No only closes the dialog.
     */
    override fun confirmSetHome(locationId: String) {
        val info = LocationInfoCollection.get(locationId)
        val builder = AlertDialog.Builder(getFragment().requireContext())
        val title = Strings.format("Are you sure to set {0} as home?", info.formatTitle())
        builder.setMessage(Strings.translate("\"Home\" is opened on app launch"))
        builder.setTitle(title)
        builder.setNegativeButton(Strings.translate("No")) { _, _ -> }
        builder.setPositiveButton(Strings.translate("Yes")) { _, _ ->
            val manager = YoModel.locationManager
            manager.setFixedHomeId(locationId)
            manager.isGeoLocationOn = false
            manager.apply()
        }
        val dialog = builder.create()
        // The buttons exist only once the dialog is shown, so focus is moved to Yes here, and
        // keyboard or D-pad navigation starts on it.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setFocusable(true)
            positiveButton.setFocusableInTouchMode(true)
            positiveButton.requestFocus()
        }
        dialog.show()
    }

    /**
     * Claims the back press by returning true only during unit or UI tests, after running the
     * pending test action. Otherwise it returns false and handles nothing.
     */
    override fun handleBack(): Boolean {
        val testRun = DebugFlags.isUnitTest || DebugFlags.isUiTest
        if (!testRun) return false
        val fragment = getFragment() as MainFragment
        fragment.handlePendingTestAction()
        return true
    }

    /**
     * In window type 2 the alert is not opened. The window is cast to DaydreamWindow and the main
     * activity is launched, without passing locationId or alertReport on.
     */
    override fun showWeatherAlert(locationId: String, alertReport: WeatherAlertReport) {
        val mode = window.getWindowType()
        // Type 2 is the daydream window
        if (mode == 2) {
            val daydreamWindow = window as DaydreamWindow
            daydreamWindow.launchMainActivity()
            return
        }
        getMainFragment().openWeatherAlert(locationId, alertReport)
    }

    override fun onPhotoCleared() {
        getMainFragment().openCurrentWeatherSettings2()
    }

    override fun openGallery() {
        val fragment = getFragment() as MainFragment
        val menu = DebugMenu(fragment.getOverflowMenuController())
        menu.show()
    }

    /**
     * The selected id is read when the dialog is dismissed, so onFinish receives it, possibly
     * null, however the dialog closes.
     */
    override fun showLandscapeBinding(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit) {
        val dialog = GeoBindingDialog(viewModel, getActivity2()).createDialog()
        dialog.setOnDismissListener {
            onFinish(viewModel.selectedId.value);
        }
        dialog.show()
    }

    override fun showTvOrMainLoad(
        landscapeId: String?,
        params: Map<*, *>?,
        callback: ((PritaVanResult) -> Unit)?,
    ) {
        // Returns while the thread controller is busy, in which case callback is never invoked.
        if (window.threadController.isBusy()) return;
        // The TV branch passes only landscapeId, so params and callback go unused there.
        if (AppBuildInfo.Flags.isTv()) {
            val fragment = getFragment() as TvFragment
            fragment.openPritaVan(landscapeId)
        } else {
            val fragment = getFragment() as MainFragment
            // params is cast to Map<String, Any?> without checking key types and converted to a
            // Bundle or null. Each result first goes through the save-landscape check, then to the
            // caller's callback.
            fragment.getPritaVanController().openOrganizer(BundleMapper.toBundleOrNull(params as Map<String, Any?>?)) { result ->
                onPritaVanResult(result)
                callback?.invoke(result)
            }
        }
    }

    override fun onDaydreamStart() {
        window.onHostReady()
    }

    override fun onMainRefresh() {
        getMainFragment().openRadarActivity2()
    }

    override fun onMainMenu() {
        getMainFragment().getFiveStarDialogController().show()
    }

    override fun onMainScroll() {
        getMainFragment().openReportWeatherDialog()
    }

    override fun maybeShowSale() {
        // Subscription-based licenses open the upgrade screen instead of the sale dialog.
        val isSubscriptionPowered = YoModel.licenseManager.isSubscriptionPowered
        if (isSubscriptionPowered) {
            StoreNavigator.openUpgrade(getMainFragment().requireContext(), true)
            return
        }
        showSaleDialog()
    }

    override fun onTvAction() {
        // Casts to TvFragment, so this works only while a TV fragment is showing.
        val fragment = getFragment() as TvFragment
        val mainFragment = fragment
        mainFragment.onLocationReady()
    }

    /**
     * Opens the overflow menu, then marks the discount sale feature as seen the first time the
     * conditions apply. For example, a free user in sale mode with an unseen feature id gets
     * justSeen true and the id is marked. A later call finds alreadySeen true and marks nothing.
     */
    override fun markSaleSeen() {
        val fragment = getFragment() as MainFragment
        val overflow = fragment.getOverflowMenuController()
        overflow.open()
        val saleFeatureId = YoModel.licenseManager.discountSaleFeatureId;
        val alreadySeen = saleFeatureId != null && GeneralOptions.wasFeatureSeen(saleFeatureId)
        val justSeen = YoModel.isFree && YoModel.licenseManager.isSaleMode && !alreadySeen
        if (justSeen && saleFeatureId != null) {
            GeneralOptions.markFeatureSeen(saleFeatureId)
        }
    }

    override fun showLandscapeEdit(
        landscapeId: String,
        photo: ImageData,
        secondaryPhoto: ImageData?,
        callback: (Any?, Any?) -> Unit,
    ) {
        val transaction = getFragment().childFragmentManager.beginTransaction()
        val viewId = R.id.landscape_edit_fragment
        val wizardFragment = CalveDorFragment()
        // start runs on the attach signal, so the fragment is attached before it receives the
        // landscape, photos and callback.
        wizardFragment.onAttachSignal.add {
            wizardFragment.start(landscapeId, photo, secondaryPhoto, callback)
        }
        // Replaces whatever fills landscape_edit_fragment and adds the change to the back stack,
        // so back pops the editor and restores the previous content.
        transaction.replace(viewId, wizardFragment).addToBackStack(null).commit()
    }

    override fun onMainResume() {
        getMainFragment().openWeatherSettings2()
    }

    override fun createPhotoSource(featureName: String?, description: String?, durationDays: Int): FeatureUnlockPrompt {
        return PaidFeatureDialog(getFragment(), featureName, description, durationDays)
    }

    override fun pickImageFrom(source: AppHost.ImageSource, format: ImageData.Format, callback: (ImageData?) -> Unit) {
        Log2.info("AuthorLandscape.Wizard", "pickImageFrom: " + source);
        // A source that matches none of the three branches leaves the callback uncalled.
        if (source == AppHost.ImageSource.Gallery) {
            pickImageFromGallery(callback)
        } else if (source == AppHost.ImageSource.Camera) {
            pickImageFromCamera(callback)
        } else if (source is AppHost.ImageSource.Url) {
            // A URL source skips the activity flow and goes straight to the same load-and-prepare
            // path as picked photos.
            loadPickedPhoto(Uri.parse(source.url), callback)
        }
    }

    // Loads the raw bytes behind a picked or captured photo uri.
    class PhotoUriLoadTask(private val uri: Uri) : BytesLoadTask() {
        /**
         * Stays null when loadBytes returns null, which loadPickedPhoto treats as no photo.
         */
        override var bytes: ByteArray? = null

        /**
         * Runs when the task runs and stores the result that loadPickedPhoto's finish handler
         * reads.
         */
        override fun doRun() {
            bytes = UrlContent.loadBytes(uri)
        }
    }
}
