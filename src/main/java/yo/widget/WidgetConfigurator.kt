/*
 * Runs a widget configuration screen: switches, a transparency seek bar, a location picker and a
 * WidgetThemeEditor edit a cloned copy of the stored widget settings, and a live preview is
 * rebuilt from a widget controller's remote views after each edit. The host activity must call the
 * setters before initViews, which reads them, builds the preview copy, calls setupControls and
 * initPreview, and only then attaches the theme editor listeners. The host also forwards
 * onActivityResult, onRequestPermissionsResult, onResume and onDestroy. Edits stay in the preview
 * copy until saveWidgetInfos writes them into Host.model.widgetStore. The create button can detour
 * through a background-location permission dialog before the screen finishes.
 */
package yo.widget

import android.app.Activity
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import app.android.DimenUtils
import app.forecast.widget.ForecastWidgetController
import app.resources2.DimenIds
import app.resources2.IconIds
import app.startup.BackgroundLocationPermission
import app.startup.Host
import app.widget.WidgetConfigActivity
import app.widget.WidgetConfiguration
import app.widget.WidgetOptions

import id.PermissionUiController

import app.core.Log2

import app.image.Checks

import i18n.Strings

import v4.Logger

import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.location.ui.mp.search.LocationPickerActivity
import yo.ui.view.YoSwitch

import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

import views.ViewUtils

/**
 * The lateinit view, settings and controller fields are assigned only in initViews, so a handler
 * or onDestroy reached before it throws UninitializedPropertyAccessException.
 */
class WidgetConfigurator(activity: FragmentActivity) {
    private val activity: Activity = activity
    private var widgetType = 0
    private var isNewWidget = false
    private var isPreset = false
    /**
     * widgetInfos is the stored settings object and previewWidgetInfos is a clone of it; handlers
     * edit only the clone, and saveWidgetInfos copies the values back to the store.
     */
    private lateinit var widgetInfos: WidgetSettings
    private lateinit var previewWidgetInfos: WidgetSettings
    private lateinit var boldFont: YoSwitch
    private lateinit var widgetController: WidgetController
    private var widgetId = 0
    private lateinit var backgroundAlphaSeekBar: SeekBar
    private lateinit var locationName: TextView
    /**
     * Set to "#home" by setupControls, then replaced by an existing widget's location or a picked
     * one; saveWidgetInfos and finishWithWidget throw if it is still null.
     */
    private var locationId: String? = null
    private lateinit var toShowControls: YoSwitch
    private lateinit var toShowLocation: YoSwitch
    private lateinit var isRoundedCorners: YoSwitch
    /**
     * Its flags decide whether the show-location switch, the show-controls switch and the font
     * section are visible, so it must be set before initViews.
     */
    private var configurationState = WidgetConfiguration()
    /**
     * In preset mode finishWithWidget runs this instead of setting a result, and it throws if no
     * action was set.
     */
    private var pendingAction: Runnable? = null
    private val permissionHelper = PermissionUiController(activity)
    private val themeEditor = WidgetThemeEditor(activity)

    /**
     * Registered at the end of initViews; stores the chosen icon set on the preview copy only and
     * redraws.
     */
    private val iconSetListener = object: ObjectEventListener<String> {
        override fun onEvent(value: String) {
            previewWidgetInfos.setIconSet(value)
            updatePreview()
        }
    }

    private val themeListener = object: ObjectEventListener<WidgetSettings.WidgetTheme> {
        override fun onEvent(value: WidgetSettings.WidgetTheme) {
            // For any theme except custom, the seek bar is reset from the preview alpha: alpha
            // 0.75 gives progress (1 - 0.75) * 100 = 25. A programmatic progress change also fires
            // the seek bar listener, which writes the alpha back to the preview copy.
            if (WidgetSettings.WidgetTheme.THEME_CUSTOM.code != value.code) {
                backgroundAlphaSeekBar.progress = ((1f - previewWidgetInfos.getBackgroundAlpha()) * 100).toInt()
            }

            refreshWidgetPreview()
            updatePreview()
            updateFontSection(value)
        }
    }

    /**
     * Unlike the bold-font handler, this one also asks a forecast controller to refresh before
     * redrawing.
     */
    private fun onRoundedCornersChecked(button: CompoundButton?, isChecked: Boolean) {
        previewWidgetInfos.roundedCorners = isChecked
        refreshWidgetPreview()
        updatePreview()
    }

    private fun onBoldFontChanged(button: CompoundButton?, isChecked: Boolean) {
        previewWidgetInfos.boldFont = isChecked
        updatePreview()
    }

    private fun onShowControlsChanged(button: CompoundButton?, isChecked: Boolean) {
        // The preview copy always holds an entry for widgetId, because initViews adds it; its
        // absence throws here.
        val widgetInfo = previewWidgetInfos.getWidget(widgetId) ?: error("Required value was null.")
        widgetInfo.isShowControls = isChecked
        updatePreview()
    }

    private fun onLocationClick(view: View?) {
        openLocationPicker()
    }

    private fun onCreateButtonClick(view: View?) {
        checkLocationPermission()
    }

    /**
     * The permission dialog is shown only when all four hold: API 29 or higher, background
     * location not granted, the widget follows "#home", and home is geolocated or has no fixed
     * place. For example, a fixed home with geolocation off finishes at once.
     */
    private fun checkLocationPermission() {
        val locationManager = YoModel.locationManager
        if (Build.VERSION.SDK_INT >= 29
            && ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
            && locationId == "#home"
            && (locationManager.isGeoLocationEnabled || !locationManager.isFixedHomeDefined())
        ) {
            showLocationPermissionDialog()
        } else {
            finishWithWidget()
        }
    }

    /**
     * Writes the new id into the preview entry, then makes the preview controller select and load
     * that location; the label is refreshed last.
     */
    private fun onLocationPicked(locationId: String?) {
        Logger.log("$locationId tapped")
        this.locationId = locationId
        val widgetInfo = previewWidgetInfos.getWidget(widgetId)!!
        widgetInfo.locationId = this.locationId ?: error("Required value was null.")
        widgetController.selectLocation()
        widgetController.locationHolder.location.weather.loadWeather(false, 0L, false)
        updateLocationName()
    }

    /**
     * Affects only the preview controller, and only when it is a ForecastWidgetController; other
     * controller types are left untouched.
     */
    private fun refreshWidgetPreview() {
        (widgetController as? ForecastWidgetController)?.updateIfActive()
    }

    /**
     * Targets the controller the main controller holds for the installed widgetId, not the preview
     * controller.
     */
    private fun refreshController() {
        (Host.getMainController().getController(widgetId) as? ForecastWidgetController)?.updateIfActive()
    }

    /**
     * Any exception while reading the wallpaper gives null, and initPreview then leaves the
     * preview background image as it is.
     */
    private fun loadWallpaper(): Drawable? {
        val manager = WallpaperManager.getInstance(activity)
        return try {
            manager.drawable
        } catch (e: Exception) {
            null
        }
    }

    /**
     * True only for THEME_DEVICE on a location widget type; updateFontSection hides the font
     * section in that case.
     */
    private fun isDeviceThemeAllowed(theme: WidgetSettings.WidgetTheme): Boolean {
        return theme == WidgetSettings.WidgetTheme.THEME_DEVICE && isLocationWidgetType
    }

    /**
     * Request code 2 is the only one onActivityResult accepts; the zero animations stop a
     * transition from playing.
     */
    private fun openLocationPicker() {
        val intent = Intent(activity, LocationPickerActivity::class.java)
        activity.startActivityForResult(intent, 2)
        activity.overridePendingTransition(0, 0)
    }


    /**
     * Holds the pending permission request from showLocationPermissionDialog until
     * AfterTaskCallback reads its result and clears it.
     */
    private var locationDialog: BackgroundLocationPermission? = null

    private fun showLocationPermissionDialog() {
        // The listener is attached before the request starts; the system answer reaches the
        // request through onRequestPermissionsResult, which forwards to permissionHelper.
        val permission = BackgroundLocationPermission(permissionHelper, 2)
        permission.setRationaleText(Strings.translate("YoWindow widgets are not able to display your current location."))
        permission.finishedEvent.addListener(afterTask)
        permission.requestBackgroundLocation()
        locationDialog = permission
    }

    private val afterTask = AfterTaskCallback()

    /**
     * Clears locationDialog before acting on the result. A result code of 3 leaves the screen open
     * so the user can confirm again, and any other code saves and finishes.
     */
    private inner class AfterTaskCallback : () -> Unit {
        override fun invoke() {
            val dialog = locationDialog ?: error("Required value was null.")
            val resultCode = dialog.getResultCode()
            locationDialog = null
            if (resultCode == 3) {
                return
            }
            finishWithWidget()
        }
    }

    /**
     * Types 1, 2, 5 and 6 count as location widgets; initViews also turns on night mode in the
     * theme editor for type 3.
     */
    private val isLocationWidgetType: Boolean
        get() {
            return widgetType == 2
                || widgetType == 1
                || widgetType == 6
                || widgetType == 5
        }

    private fun updateFontSection(theme: WidgetSettings.WidgetTheme) {
        val view = activity.findViewById<View>(R.id.font_section)
        // The section is shown only when configurationState enables it and the device theme is not
        // active on a location widget.
        ViewUtils.setVisible(view, configurationState.fontSection && !isDeviceThemeAllowed(theme))
    }

    private fun updateLocationName() {
        // Presets hide the location row, so its label is not filled.
        if (isPreset) return
        val locationManager = YoModel.locationManager

        // "#home" always becomes "Home", with the resolved home title appended when known, e.g.
        // "Home (X)". An id with no known info gives an empty title.
        fun buildLocationTitle(): String {
            val location = LocationInfoCollection.getOrNull(locationId)
            var name = location?.formatTitle() ?: ""
            val home = locationId == "#home"
            if (home) {
                name = Strings.translate("Home")
                val homeLocation = LocationInfoCollection.getOrNull(locationManager.resolveHomeId())
                val homeLocationName = homeLocation?.formatTitle()
                if (homeLocationName != null) {
                    name += " ($homeLocationName)"
                }
            }
            return name
        }

        locationName.text = buildLocationTitle()
    }

    private fun updatePreview() {
        // The widget's location is selected by a posted task; until it has its info (the draws
        // in start() and right after it) there is nothing to draw, and its next update draws.
        if (widgetController.locationHolder.location.info == null) return
        // The size comes from the app widget options when they report a width; otherwise the main
        // controller's default for widgetType is used. The chosen size is then stored on the
        // controller.
        val previewHolder = activity.findViewById<ViewGroup>(R.id.preview)
        val miniatureHolder = activity.findViewById<ViewGroup>(R.id.preview_holder)
        val remoteViews = widgetController.createRemoteViews()
        if (remoteViews == null) throw IllegalStateException("remoteViews is null")
        val main = Host.getMainController()

        val appWidgetManager = AppWidgetManager.getInstance(activity)
        val appWidgetOptionsBundle = appWidgetManager.getAppWidgetOptions(widgetId)

        // Provider size
        var widgetSize: WidgetOptions? = appWidgetOptionsBundle?.let { WidgetOptions(it) }
        if (widgetSize == null || !widgetSize.hasWidth) {
            widgetSize = main.getWidgetSize(widgetType)
        }
        val providerSize = widgetSize ?: error("Required value was null.")
        widgetController.options = providerSize

        val view = remoteViews.apply(activity.applicationContext, miniatureHolder)
        // Orientation 1 is portrait. Portrait uses minWidth by maxHeight and landscape uses
        // maxWidth by minHeight: with min/max width 250/320 and height 110/180 dp, portrait gives
        // 250 by 180 dp.
        val isPortrait = activity.resources.configuration.orientation == 1
        val widthDp = if (isPortrait) providerSize.minWidth else providerSize.maxWidth
        val heightDp = if (isPortrait) providerSize.maxHeight else providerSize.minHeight

        val width = DimenUtils.dpToPx(activity, widthDp)
        val height = DimenUtils.dpToPx(activity, heightDp)

        val layoutParams = miniatureHolder.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = width
        layoutParams.height = height
        miniatureHolder.layoutParams = layoutParams

        val holderLayoutParams = previewHolder.layoutParams as RelativeLayout.LayoutParams
        // Leaves preview padding above and below the miniature: a 400 px height with 16 px padding
        // gives 432 px.
        holderLayoutParams.height = height + activity.resources.getDimensionPixelSize(DimenIds.preview_padding) * 2
        previewHolder.layoutParams = holderLayoutParams

        // Without this, each redraw would stack another inflated copy into the holder.
        miniatureHolder.removeAllViews()

        // On API 31 and higher the miniature is clipped to the system widget corner radius.
        // mutate() keeps the radius change off other users of the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val drawable = ContextCompat.getDrawable(activity, IconIds.widget_background) ?: error("Required value was null.")
            val bd = drawable.mutate() as GradientDrawable
            val px = activity.resources.getDimensionPixelSize(android.R.dimen.system_app_widget_inner_radius)
            bd.cornerRadius = px.toFloat()
            miniatureHolder.background = bd
            miniatureHolder.clipToOutline = true
        }

        miniatureHolder.addView(view)
    }

    /**
     * Both color setters update the preview copy and the theme editor, so the editor's swatch and
     * the preview match.
     */
    private fun setBackgroundColor(color: Int) {
        previewWidgetInfos.backgroundColor = color
        themeEditor.setBackgroundColor(color)
        updatePreview()
    }

    private fun setTextColor(color: Int) {
        previewWidgetInfos.textColor = color
        themeEditor.setTextColor(color)
        updatePreview()
    }

    /**
     * The controller is built for the preview entry and drawn with previewWidgetInfos as its
     * theme, so unsaved edits show. The updateSignal listener is added before start() so the first
     * update is not missed.
     */
    private fun initPreview() {
        val imageView = activity.findViewById<ImageView>(R.id.preview_background)

        val wallpaper = loadWallpaper()
        if (wallpaper != null) {
            imageView.setImageDrawable(wallpaper)}

        val widgetInfo = previewWidgetInfos.getWidget(widgetId) ?: error("Required value was null.")
        widgetController = Host.getMainController().createController(activity, widgetType, widgetInfo)
        widgetController.theme = previewWidgetInfos
        widgetController.setCanUpdate(false)
        widgetController.isShowControls = false
        widgetController.updateSignal.addListener(object: ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                updatePreview()
            }
        })
        widgetController.isAutoUpdate = true
        widgetController.start()

        updatePreview()
    }

    /**
     * Carries the widget id, location and the two switch states back to WidgetConfigActivity.
     */
    private fun buildResultIntent(): Intent {
        val resultValue = Intent()
        resultValue.setClass(activity, WidgetConfigActivity::class.java)
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        resultValue.putExtra("selectedId", locationId)
        resultValue.putExtra("showControls", toShowControls.isChecked2())
        resultValue.putExtra("showLocation", toShowLocation.isChecked2())
        return resultValue
    }

    /**
     * Settings are saved before the location is checked, so an id that is empty after
     * LocationId.stripGn throws after the store is already written. Presets run pendingAction and
     * return without a result. Other widgets notify the main controller again and return
     * RESULT_OK.
     */
    private fun finishWithWidget() {
        if (Logger.debugEnabled) {
            Logger.log("createWidgetAndFinish(), widgetId=$widgetId")
        }
        saveWidgetInfos()

        val locationId = this.locationId ?: error("Required value was null.")
        val strippedId = LocationId.stripGn(locationId)
        if (strippedId == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }

        if (isPreset) {
            val action = pendingAction ?: error("Required value was null.")
            action.run()
            return
        }

        val main = Host.getMainController()
        main.onWidgetConfigFinished(widgetType, widgetId, locationId, toShowControls.isChecked2())
        val intent = buildResultIntent()
        this.activity.setResult(Activity.RESULT_OK, intent)
        this.activity.finish()
    }

    private fun setupControls() {
        // New widgets start on "#home"; an existing widget keeps its stored location.
        locationId = "#home"

        if (!isNewWidget) {
            val widgetInfo = previewWidgetInfos.getWidget(widgetId)
            locationId = widgetInfo!!.locationId
        }

        updateLocationName()

        val widgetSettings = Host.model.widgetStore

        // Progress holds transparency, the inverse of alpha: stored alpha 0.75 gives progress 25,
        // and dragging to 40 sets alpha to 1 - 40/100 = 0.6.
        backgroundAlphaSeekBar.progress = ((1f - widgetSettings.getBackgroundAlpha()) * 100).toInt()
        previewWidgetInfos.setBackgroundAlpha(widgetSettings.getBackgroundAlpha())

        backgroundAlphaSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {
                previewWidgetInfos.setBackgroundAlpha(1f - seekBar.progress / 100f)
                refreshWidgetPreview()
                updatePreview()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val button = activity.findViewById<Button>(R.id.create_widget_button)
        button.text = Strings.getWidgetButtonText()
        // Presets replace the computed button label with a fixed "Create Widget".
        if (isPreset) {
            button.text = Strings.translate("Create Widget")
        }
        button.setOnClickListener { view -> onCreateButtonClick(view) }
    }

    /**
     * Transparency is read from the seek bar and the icon set from the theme editor; the other
     * values come from the preview copy. The device theme below API 31 throws after earlier fields
     * have been written. Both the preview and the installed controllers are then refreshed, and
     * the main controller is told the configuration finished.
     */
    private fun saveWidgetInfos() {
        val widgetSettings = Host.model.widgetStore
        widgetSettings.setBackgroundAlpha( 1f - backgroundAlphaSeekBar.progress / 100f)
        widgetSettings.setIconSet(themeEditor.getIconSetName())
        widgetSettings.showControls = toShowControls.isChecked2()
        widgetSettings.backgroundColor = previewWidgetInfos.backgroundColor
        widgetSettings.textColor = previewWidgetInfos.textColor
        if (previewWidgetInfos.theme == WidgetSettings.WidgetTheme.THEME_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)  {
            throw IllegalArgumentException("Old devices can not have DEVICE theme")
        }
        widgetSettings.theme = previewWidgetInfos.theme
        widgetSettings.roundedCorners = previewWidgetInfos.roundedCorners
        widgetSettings.boldFont = boldFont.isChecked2()

        refreshWidgetPreview()
        refreshController()
        val main = Host.getMainController()
        val locationId = this.locationId ?: error("Required value was null.")
        main.onWidgetConfigFinished(widgetType, widgetId, locationId, toShowControls.isChecked2())
    }

    /**
     * Only successful results for request code 2 are handled, and a result missing "locationId"
     * fails the check.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode != 2) {
            return
        }

        val stringExtra = intent?.getStringExtra("locationId")
        Checks.checkNotNull(stringExtra, "locationId is null, intent=$intent")

        onLocationPicked(stringExtra)
    }

    fun onColorSelected(id: Int, color: Int) {
        refreshWidgetPreview()
        // Any id other than the background color picker is treated as the text color.
        if (id == R.id.background_color) {
            setBackgroundColor(color)
        } else {
            setTextColor(color)
        }
    }

    /**
     * Codes that permissionHelper did not register are ignored.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionHelper.hasCallback(requestCode)) {
            return
        }

        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Existing widgets have no create button, so their settings are written on every resume; new
     * widgets save only through the create button.
     */
    fun onResume() {
        if (!isNewWidget) {
            saveWidgetInfos()
        }
    }

    /**
     * This setter and the five below must run before initViews, which reads the values they set.
     */
    fun setConfigurationState(configurationState: WidgetConfiguration) {
        this.configurationState = configurationState
    }

    fun setPendingAction(action: Runnable?) {
        this.pendingAction = action
    }

    fun setNewWidget(isNew: Boolean) {
        isNewWidget = isNew
    }

    fun setWidgetType(type: Int) {
        widgetType = type
    }

    fun setPreset(preset: Boolean) {
        isPreset = preset
    }

    fun setWidgetId(id: Int) {
        widgetId = id
    }

    /**
     * forgetLoadedWallpaper drops the wallpaper WallpaperManager cached when the preview backdrop
     * was loaded.
     */
    fun onDestroy() {
        if (Logger.debugEnabled) {
            Log2.info("WidgetConfigurationActivity.onDestroy()")
        }

        widgetController.dispose()
        themeEditor.dispose()

        val wallpaperManager = WallpaperManager.getInstance(this.activity)
        wallpaperManager?.forgetLoadedWallpaper()
        permissionHelper.release()
    }

    fun initViews() {
        val textView = activity.findViewById<TextView>(R.id.location_title)
        textView.text = Strings.translate("Location")
        textView.visibility = if (isPreset) View.GONE else View.VISIBLE

        locationName = activity.findViewById(R.id.location_name)
        locationName.setOnClickListener { view -> onLocationClick(view) }

        activity.findViewById<View>(R.id.location_property).visibility = if (isPreset) View.GONE else View.VISIBLE

        boldFont = activity.findViewById<YoSwitch>(R.id.bold_font)
        boldFont.setText(Strings.translate("Bold font"))

        toShowLocation = activity.findViewById<YoSwitch>(R.id.show_location)
        toShowLocation.visibility = if (configurationState.showLocation) View.VISIBLE else View.GONE
        if (!isPreset) {
            toShowLocation.setText(Strings.translate("Show Location"))
            toShowLocation.setChecked(true)
        }

        toShowControls = activity.findViewById<YoSwitch>(R.id.show_controls_switch)
        toShowControls.setText(Strings.translate("Show controls"))
        toShowControls.visibility = if (configurationState.showControls) View.VISIBLE else View.GONE
        if (isPreset) {
            toShowControls.visibility = View.GONE
        }

        activity.findViewById<TextView>(R.id.weather_icons_label).text = Strings.translate("Weather icons")
        activity.findViewById<TextView>(R.id.theme_label).text = Strings.translate("Theme")

        widgetInfos = Host.model.widgetStore
        // A widget missing from the store gets a fresh entry that uses "#home".
        val widgetInfo = widgetInfos.getWidget(widgetId) ?: WidgetInfo(widgetId, widgetType, "#home")

        boldFont.setChecked(widgetInfos.boldFont)
        boldFont.setOnCheckedChangeListener { button, isChecked -> onBoldFontChanged(button, isChecked) }

        // The entry is added to the clone, not the store, so an unconfirmed new widget is not
        // recorded by this call.
        previewWidgetInfos = widgetInfos.clone() as WidgetSettings
        previewWidgetInfos.addWidget(widgetInfo)

        themeEditor.setWidgetInfos(widgetInfos)
        themeEditor.setPreviewWidgetInfos(previewWidgetInfos)
        themeEditor.setNightMode(isLocationWidgetType || widgetType == 3)
        themeEditor.bindViews()

        if (isNewWidget) {
            // A new widget takes the stored show-controls default, except type 3, which always
            // starts with controls off.
            val showControls = widgetInfos.showControls && widgetType != 3
            toShowControls.setChecked(showControls)
            widgetInfo.isShowControls = showControls
        } else {
            toShowControls.setChecked(widgetInfo.isShowControls)
        }
        toShowControls.setOnCheckedChangeListener { button, isChecked -> onShowControlsChanged(button, isChecked) }

        backgroundAlphaSeekBar = activity.findViewById(R.id.background_alpha_seekBar)

        val iconSet = widgetInfos.getIconSet()
        themeEditor.setIconSet(iconSet)

        activity.findViewById<TextView>(R.id.background_alpha_label).text = Strings.translate("Transparency")

        isRoundedCorners = activity.findViewById<YoSwitch>(R.id.rounded_corners)
        val hideRoundedCorners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ViewUtils.setVisible(isRoundedCorners, !hideRoundedCorners)
        if (hideRoundedCorners) {
            // On API 31+ the switch is hidden and rounded corners are always saved
            widgetInfos.roundedCorners = true
            previewWidgetInfos.roundedCorners = true
        }
        // The switch is checked from the store value, which on API 31 and higher was just forced
        // to true.
        isRoundedCorners.setChecked(widgetInfos.roundedCorners)
        isRoundedCorners.setText(Strings.translate("Rounded corners"))
        isRoundedCorners.setOnCheckedChangeListener { button, isChecked -> onRoundedCornersChecked(button, isChecked) }

        // Only new widgets show the create button.
        activity.findViewById<View>(R.id.create_widget_button).visibility = if (isNewWidget) View.VISIBLE else View.GONE

        // setupControls needs the preview copy and the seek bar assigned above. initPreview then
        // creates widgetController, and the listeners are attached afterwards so theme events
        // cannot redraw before the controller exists.
        setupControls()
        initPreview()

        themeEditor.getIconSetEvent().addListener(iconSetListener)
        themeEditor.getThemeEvent().addListener(themeListener)
        updateFontSection(themeEditor.getCurrentTheme())
    }

    companion object {
    }
}
