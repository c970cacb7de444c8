package settings

import app.stations.SettingsItem
import app.stations.WeatherSettingsViewModel
import dialog.ConfirmDialog
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.ui.ViewModel
import state.BitmapTextureTasks
import state.SwitchItem
import yo.lib.mp.model.location.LocationInfo

/**
 * The model of the weather settings activity. The provider and location rows, the parameter
 * support and the provider changes come from [WeatherSettingsViewModel]; this class turns its
 * parameter rows into switches and asks through two dialogs: the confirm dialog when a switch is
 * turned on for a parameter that only Foreca supplies, and the alert dialog when the city has its
 * own providers that would be replaced.
 */
class SettingsViewModel : ViewModel() {
    private val model = WeatherSettingsViewModel()

    val currentProviderState: ObservableValue<SettingsItem> get() = model.currentWeatherItem
    val forecastProviderState: ObservableValue<SettingsItem> get() = model.forecastItem
    val locationProviderState: ObservableValue<SettingsItem> get() = model.locationItem
    val waterTemperatureState = ObservableValue(SwitchItem(2))
    val uvIndexState = ObservableValue(SwitchItem(3))
    val rainChanceState = ObservableValue(SwitchItem(4))
    val reportButtonState = ObservableValue(BitmapTextureTasks())

    /** Fires a di.MapRequest whose request code names the screen to open (1, 2 or 3). */
    val navigationRequest: EventDispatcher get() = model.navigationEvent

    var onShowConfirmDialog: ((ConfirmDialog) -> Unit)? = null
    var onShowAlertDialog: ((ConfirmDialog) -> Unit)? = null

    val locationInfo: LocationInfo get() = model.location

    init {
        model.waterTemperatureItem.add<ParameterItem> { waterTemperatureState.value = toSwitch(it) }
        model.uvIndexItem.add<ParameterItem> { uvIndexState.value = toSwitch(it) }
        model.rainChanceItem.add<ParameterItem> { rainChanceState.value = toSwitch(it) }
    }

    /**
     * A parameter the chosen services supply shows switched on, and there is nothing to switch
     * off; one they do not supply shows off and may be switched on, which asks to move to Foreca.
     */
    private fun toSwitch(item: ParameterItem): SwitchItem {
        val result = SwitchItem(item.parameterId)
        result.title = item.title
        result.setChecked(item.isSupported)
        result.isEnabled = !item.isSupported
        return result
    }

    fun start() {
        model.onProviderRequiredDialog = { onShowConfirmDialog?.invoke(it) }
        model.onUseProviderDialog = { onShowAlertDialog?.invoke(it) }
        model.onViewCreated()
        reportButtonState.value = BitmapTextureTasks(Strings.localize("Report Weather"))
    }

    fun handleActivityResult(requestCode: Int) {
        model.onActivityResult(requestCode)
    }

    fun onPropertyClick(id: Int) {
        model.onPropertyClick(id)
    }

    fun onSwitchCheckedChange(isChecked: Boolean, item: SwitchItem) {
        val request = FixWeatherItem(true)
        request.title = item.title
        request.isChecked = isChecked
        model.onFixWeatherRequested(isChecked, request)
    }

    /** Yes to Foreca: the city's own providers, if any, are asked about next. */
    fun onConfirmDialogYes() {
        model.checkProviderSupport()
    }

    /** No: the switches are drawn again as they were. */
    fun onConfirmDialogNo() {
        model.updateParameters()
    }

    /** Yes: the city's own providers are dropped as well. */
    fun onAlertDialogYes() {
        model.resetToDefaults()
    }

    /** No: the city keeps its own providers; the global ones move to Foreca. */
    fun onAlertDialogNo() {
        model.useDefaultProviders()
    }

    /** Called by the activity as it closes, before the ViewModel is cleared. */
    fun dispose() {
        onDispose()
    }

    override fun onDispose() {
        model.onProviderRequiredDialog = null
        model.onUseProviderDialog = null
        onShowConfirmDialog = null
        onShowAlertDialog = null
        waterTemperatureState.dispose()
        uvIndexState.dispose()
        rainChanceState.dispose()
        reportButtonState.dispose()
    }
}
