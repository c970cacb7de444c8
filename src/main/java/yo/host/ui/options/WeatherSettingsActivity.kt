/*
 * Shows the weather settings screen and keeps its views in step with a SettingsViewModel.
 * initHostContent builds the toolbar, attaches listeners to the view model's states, wires its
 * dialog callbacks and then starts it. Each state event rebinds one view, found by mapping the
 * item's id through getViewId. Navigation requests open sub-screens for a result, and the request
 * code comes back through handleActivityResult; a result that arrives before setup is held and
 * replayed. onPreDestroy detaches every listener and disposes the view model.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseHostActivity
import app.startup.Host
import app.stations.SettingsItem
import settings.SettingsViewModel
import app.ui.buildStationLabel
import app.ui2.LocationSummary
import di.MapRequest
import state.BitmapTextureTasks
import state.SwitchItem
import app.core.Log2
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import yo.app.R
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import views.ViewUtils

class WeatherSettingsActivity : BaseHostActivity(Host.startupGate) {
    /**
     * Set at the start of initHostContent; onActivityResult checks it because the lateinit
     * viewModel would throw if used before that point.
     */
    private var isCreated = false
    // Request code of a result that arrived before the view model was set up
    private var pendingRequestCode = -1
    /**
     * Created in initHostContent, and every bind method and dialog button goes through it, so none
     * of them may run before setup.
     */
    private lateinit var viewModel: SettingsViewModel

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When not running, the result is dropped entirely, not even stored for later.
        if (!isRunning) return

        if (!isCreated) {
            // Only one code is kept, so a second early result overwrites the first.
            this.pendingRequestCode = requestCode
            return
        }

        applyResultCode(requestCode)
    }

    override fun initHostContent(bundle: Bundle?) {
        isCreated = true
        setContentView(R.layout.weather_settings_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val actionBar = checkNotNull(supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
        setTitle(Strings.get("Weather"))

        // view model
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        // One propertyListener serves three states; bindProperty picks the target view from the
        // item's id, not from which state fired.
        viewModel.currentProviderState.addListener(propertyListener)
        viewModel.forecastProviderState.addListener(propertyListener)
        viewModel.navigationRequest.addListener(navigationListener)
        viewModel.reportButtonState.addListener(reportButtonListener)
        viewModel.waterTemperatureState.addListener(switchListener)
        viewModel.uvIndexState.addListener(switchListener)
        viewModel.rainChanceState.addListener(switchListener)
        viewModel.locationProviderState.addListener(propertyListener)

        // A null message is shown as an empty string rather than skipping the dialog.
        viewModel.onShowConfirmDialog = { item -> showConfirmDialog(item.message.orEmpty()) }
        viewModel.onShowAlertDialog = { item -> showAlertDialog(item.message.orEmpty()) }
        // Listeners are attached before start, so they are in place for whatever start publishes.
        viewModel.start()

        // Replays the code stored by onActivityResult; -1 marks that nothing arrived early.
        pendingRequestCode.takeIf { it != -1 }?.let { resultCode ->
            applyResultCode(resultCode)
        }
    }

    /**
     * Cancelling, by back or by touching outside, is reported as No, so the view model always gets
     * one of its two answers.
     */
    private fun showConfirmDialog(s: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(s)
        builder.setPositiveButton(Strings.get("Yes")) { _, _ -> viewModel.onConfirmDialogYes() }
        builder.setNegativeButton(Strings.get("No")) { _, _ -> viewModel.onConfirmDialogNo() }
        builder.create().let { dialog ->
            dialog.setOnCancelListener { viewModel.onConfirmDialogNo() }
            dialog.show()
        }
    }

    private val switchListener = object : ObjectEventListener<SwitchItem> {
        override fun onEvent(value: SwitchItem) {
            bindSwitch(value)
        }
    }

    private fun bindSwitch(item: SwitchItem) {
        // getViewId throws for ids outside 0 to 5, so an unknown switch item fails here.
        val switch = findViewById<YoSwitch>(getViewId(item.id))
        // The old listener is cleared so that the setChecked call below does not reach
        // onSwitchCheckedChange.
        switch.setOnCheckedChangeListener(null)
        switch.setText(item.title)
        switch.isEnabled = item.isEnabled
        switch.setOnCheckedChangeListener(null)
        switch.setChecked(item.isChecked())
        switch.setOnCheckedChangeListener { view, isChecked ->
            // Only react to changes made by the user
            if (!view.isPressed) return@setOnCheckedChangeListener
            viewModel.onSwitchCheckedChange(isChecked, item)
        }
    }

    private val propertyListener = object : ObjectEventListener<SettingsItem> {
        override fun onEvent(value: SettingsItem) {
            bindProperty(value)
        }
    }

    private fun bindProperty(item: SettingsItem) {
        Log2.log("WeatherSettingsActivity", "updateProperty: ${item.id}")

        // The same id-to-view lookup as bindSwitch; ids 0, 1 and 5 map to PropertyView rows.
        val titleView = findViewById<PropertyView>(getViewId(item.id))
        titleView.setTitle(item.title)

        val summary = buildSummary(item)
        titleView.setSummary(summary)
        // The summary is capped at three lines.
        titleView.getSummary().maxLines = 3
        ViewUtils.setVisible(titleView, item.isVisible)
        // Rebinding replaces the click listener, and only the id is passed, so the view model
        // resolves the item itself.
        titleView.setOnClickListener { viewModel.onPropertyClick(item.id) }
    }

    private val reportButtonListener = object : ObjectEventListener<BitmapTextureTasks> {
        override fun onEvent(value: BitmapTextureTasks) {
            bindReportButton(value)
        }
    }

    private fun bindReportButton(state: BitmapTextureTasks) {
        val reportWeatherButton = findViewById<Button>(R.id.report_weather_button)
        reportWeatherButton.text = state.title
        reportWeatherButton.isEnabled = state.isEnabled
        ViewUtils.setVisible(reportWeatherButton, state.isVisible)

        // Tapping the button finishes this screen and returns result code 1 to the caller.
        reportWeatherButton.setOnClickListener {
            finishWithResult()
        }
    }

    private val navigationListener = object : ObjectEventListener<MapRequest> {
        override fun onEvent(value: MapRequest) {
            startSettingsActivity(value)
        }
    }

    /**
     * Id 5 gets a label built from the view model's locationInfo, and id 0 gets a station label
     * when stationInfo is set, else the item's own summary. Every other id uses item.summary as
     * is; for example, an item with id 1 and summary "Auto" shows "Auto".
     */
    private fun buildSummary(reportItem: SettingsItem): CharSequence? {
        val info = viewModel.locationInfo
        val id = reportItem.id
        if (id == 5) {
            return LocationSummary(info).getDisplayLabel()
        }
        if (id == 0) {
            return if (viewModel.locationInfo.stationInfo == null) {
                reportItem.summary
            } else {
                buildStationLabel(checkNotNull(viewModel.locationInfo.stationInfo))
            }
        }
        return reportItem.summary
    }

    /**
     * Ids 2 to 4 are switch rows and 0, 1 and 5 are property rows; any other id throws
     * IllegalArgumentException.
     */
    private fun getViewId(id: Int): Int {
        return when(id) {
            0 -> R.id.current_provider_property
            1 -> R.id.forecast_provider_property
            2 -> R.id.show_water_temperature
            3 -> R.id.show_uv_index
            4 -> R.id.show_rain_chance
            5 -> R.id.location_provider_property
            else -> throw IllegalArgumentException("Unknown id $id")
        }
    }

    /**
     * Request codes 1, 2 and 3 choose the sub-screen, and any other code throws. The same code is
     * passed to startActivityForResult, so onActivityResult gets it back and forwards it to the
     * view model.
     */
    private fun startSettingsActivity(state: MapRequest) {
        val intent = when(state.requestCode) {
            1 -> Intent(this, CurrentWeatherSettingsActivity::class.java)
            2 -> Intent(this, ForecastWeatherSettingsActivity::class.java)
            3 -> Intent(this, LocationWeatherSettingsActivity::class.java)
            else -> throw IllegalStateException("Unexpected state")
        }
        startActivityForResult(intent, state.requestCode)
    }

    private fun finishWithResult() {
        setResult(1)
        finish()
    }

    /**
     * Uses the same Yes/No pattern as showConfirmDialog but reports to the alert callbacks.
     */
    private fun showAlertDialog(s: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(s)
        builder.setPositiveButton(Strings.get("Yes")) { _, _ -> viewModel.onAlertDialogYes() }
        builder.setNegativeButton(Strings.get("No")) { _, _ -> viewModel.onAlertDialogNo() }
        // Here the cancel listener is set on the builder rather than on the created dialog.
        builder.setOnCancelListener { viewModel.onAlertDialogNo() }
        builder.create().show()
    }

    private fun applyResultCode(requestCode: Int) {
        // Only the request code reaches the view model; the result code and data are not passed.
        viewModel.handleActivityResult(requestCode)
    }

    companion object {}

    /**
     * Removes each listener added in initHostContent before disposing the view model.
     */
    override fun onPreDestroy() {
        viewModel.currentProviderState.removeListener(propertyListener)
        viewModel.forecastProviderState.removeListener(propertyListener)
        viewModel.locationProviderState.removeListener(propertyListener)
        viewModel.waterTemperatureState.removeListener(switchListener)
        viewModel.uvIndexState.removeListener(switchListener)
        viewModel.rainChanceState.removeListener(switchListener)
        viewModel.navigationRequest.removeListener(navigationListener)
        viewModel.reportButtonState.removeListener(reportButtonListener)
        viewModel.dispose()
        super.onPreDestroy()
    }
}
