/*
 * Hosts the settings screen for choosing a current-weather provider and weather station, turning
 * view model callbacks into dialogs, links, map launches and list scrolling. All rows live in one
 * flat StationListAdapter list that rebuildList fills: the provider header, the provider rows,
 * then a loading, error or station section. The click listeners turn adapter positions back into
 * provider or station indices using the same layout, so rebuildList and those listeners must
 * change together. The view model callbacks are registered before extras are passed in, and
 * rebuildList runs at setup and again on every stations-loaded event.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.BundleMapper
import app.android.toMap
import app.util2.AppInitializer
import app.util2.ArgsBundle
import dialog.ConfirmDialog
import di.IntentHolder
import di.LoadStatus
import di.MapRequest
import app.activity.BaseHostActivity
import i18n.Strings
import app.intent.IntentMapper.Companion.applyIntent
import app.ui.openUri
import app.stations.CurrentWeatherSettings
import app.stations.ErrorItem
import app.stations.ItemType
import app.stations.ProviderItem
import app.stations.StationItem
import app.telemetry.CrashReporting
import app.ui2.DialogHelper
import app.ui2.StationListAdapter
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : BaseHostActivity(YoModel.buildAsyncAccess()) {

    private lateinit var viewModel: CurrentWeatherSettings
    /**
     * Holds the license state last seen, so onStart can detect a change that happened while the
     * screen was in the background.
     */
    private var isUnlimited = false

    override fun initHostContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.current_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isUnlimited = YoModel.licenseManager.isUnlimited

        viewModel = ViewModelProvider(this).get(CurrentWeatherSettings::class.java)
        viewModel.title2.observe(titleObserver)
        // A selection change redraws only the affected row instead of rebuilding the whole list.
        viewModel.setOnSelectionChanged { getProviderAdapter().refreshItem(it) }
        viewModel.setOnConfirmDialog { state -> handleState(state) }
        viewModel.setOnUseProviderPrompt { message -> showConfirmDialog(message) }
        viewModel.setOnLinkOpen { uri -> openUri(Uri.parse(uri)) }
        viewModel.setOnMapRequest { request -> startStationsMap(request) }
        viewModel.setOnStationSelected { item -> scrollToItem(item) }
        viewModel.setOnLockedStation { DialogHelper.showUnlockDialog(this) }
        viewModel.setOnPwsConfirm { state -> DialogHelper.showWarningDialog(this, state.message) { state.onConfirm?.invoke() } }
        viewModel.setOnFinish { finish() }

        findRecyclerView().layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = StationListAdapter()
        // The position is first taken relative to the provider header, then to the station header
        adapter.selectionListener = onSelect@{ position ->
            val providerHeader = viewModel.providerItem2 ?: throw IllegalStateException("Required value was null.")
            val headerItemIndex = adapter.indexOfStation(providerHeader)
            // Example: provider header at index 0 with three providers, so position 2 gives
            // providerPosition 1; position 4 gives 3, which is not below the size, so it falls
            // through to the station lookup.
            val providerPosition = position - (headerItemIndex + 1)
            if (providerPosition < viewModel.providerItems2.size) {
                viewModel.onProviderSelected(viewModel.providerItems2[providerPosition])
                return@onSelect
            }
            val homeHeader = viewModel.mapItem2 ?: throw IllegalStateException("Required value was null.")
            val homeHeaderItemIndex = adapter.indexOfStation(homeHeader)
            // Station rows follow the map header the same way. rebuildList adds that header only
            // when stations are loaded and non-empty.
            // Without it, station rows follow the provider rows directly.
            val stationsStart = if (homeHeaderItemIndex == -1) headerItemIndex + 1 + viewModel.providerItems2.size else homeHeaderItemIndex + 1
            val clickedStationPosition = position - stationsStart
            // Positions past the last station, such as the add-station or error row, are ignored.
            if (clickedStationPosition < viewModel.stationItems.size) {
                viewModel.onStationSelected(viewModel.stationItems[clickedStationPosition])
            }
        }
        adapter.stationClickListener = setStationClickListener@{ position ->
            val homeHeader = viewModel.mapItem2 ?: throw IllegalStateException("Required value was null.")
            // rebuildList leaves the map header out on error; then station rows follow the provider
            // rows directly, so the last provider row takes the header's place.
            val headerItemIndex = adapter.indexOfStation(homeHeader).takeIf { it != -1 }
                ?: (adapter.indexOfStation(viewModel.providerItem2) + viewModel.providerItems2.size)
            // Example: a map header at index 4 maps position 5 to station 0; without it, header 0
            // plus three providers gives 3, and position 4 still maps to station 0.
            val stationPosition = position - (headerItemIndex + 1)
            if (stationPosition < 0) throw IllegalStateException("Unexpected stationPosition = $stationPosition")
            // Before throwing, the list size, header index and clicked position are stored as
            // crash-reporting keys, so the report carries the numbers behind the mismatch.
            if (stationPosition > (viewModel.stationItems.size - 1)) {
                CrashReporting.setIntKey("stationItems.size", viewModel.stationItems.size)
                CrashReporting.setIntKey("stationHeaderPosition", headerItemIndex)
                CrashReporting.setIntKey("globalPosition", position)
                throw IllegalStateException("position > stationItems.size - 1")
            }
            val stationItem = viewModel.stationItems[stationPosition]
            viewModel.onStationClicked(stationItem)
        }
        // Only StationItem rows forward their bind event; headers and other row types are ignored.
        adapter.bindListener = { item ->
            if (item is StationItem) {
                viewModel.onStationInfoClick(item)
            }
        }
        adapter.addCustomAction = {
            viewModel.refreshStations()
        }
        adapter.addStationListener = { viewModel.onLinkClick() }
        adapter.headerClickListener = { viewModel.onStationMapClick() }
        findRecyclerView().adapter = adapter
        // Extras are flattened into a map for the view model; the argument is null when the
        // launching intent had no extras.
        viewModel.onExtrasReceived(intent.extras?.let { ArgsBundle(it.toMap()) })
        // From here on, each completed station load replaces the whole list, and the call below
        // builds the first version at once.
        viewModel.setOnStationsLoaded { rebuildList() }
        rebuildList()
    }

    override fun onPreDestroy() {
        // titleObserver is stored in a field, so the instance removed here is the same one
        // registered in initHostContent.
        viewModel.title2.removeEventListener(titleObserver)
        getProviderAdapter().items.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK reach neither the view model nor the base class.
        if (resultCode != RESULT_OK) return
        val intentHolder = IntentHolder(requestCode, resultCode)
        intentHolder.applyIntent(data)
        viewModel.onActivityResult(intentHolder)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The view model handles back first; when it returns true, the default back handling is
        // skipped.
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // The license comparison runs only once async access is ready; a changed license redraws
        // every row, since row content may depend on it.
        if (!isAsyncReady()) return
        if (isUnlimited != YoModel.licenseManager.isUnlimited) {
            isUnlimited = YoModel.licenseManager.isUnlimited
            getProviderAdapter().notifyDataSetChanged()
        }
    }

    private fun getProviderAdapter(): StationListAdapter {
        return findRecyclerView().adapter as StationListAdapter
    }

    private fun findRecyclerView(): RecyclerView = findViewById(R.id.recycler_view)

    /**
     * Declared as a property, so one lambda instance serves both observe and removeEventListener.
     */
    private val titleObserver = { text: String? -> setTitle(text) }

    private fun startStationsMap(request: MapRequest) {
        // Request code of the stations map
        if (request.requestCode == 11) {
            val intent = Intent(this, StationsMapActivity::class.java)
            val extras = request.args?.values?.let { BundleMapper.toBundleOrThrow(it) }
            if (extras != null) {
                intent.putExtras(extras)
                startActivityForResult(intent, request.requestCode)
            }
        }
    }

    private fun scrollToItem(item: ProviderItem) {
        val position = getProviderAdapter().indexOfStation(item)
        // Items not currently in the adapter list are skipped instead of scrolling to a negative
        // position.
        if (position < 0) return
        (findRecyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    private fun handleState(state: ConfirmDialog) {
        // Each of the three dialog outcomes invokes its state callback only when that callback is
        // set.
        DialogHelper.showAgreementDialog(
            this,
            state.message,
            { state.onConfirm?.invoke() },
            { state.onCancel?.invoke() },
            { state.onDismiss?.invoke() }
        )
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Yes applies the choice to all entries and No only to the current one, as the view model
        // decides.
        builder.setPositiveButton(Strings.get("Yes")) { dialog: DialogInterface?, which: Int -> viewModel.onApplyAll() }
        builder.setNegativeButton(Strings.get("No")) { dialog: DialogInterface?, which: Int -> viewModel.onApplyCurrentOnly() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun rebuildList() {
        AppInitializer.flushLogs()
        val state = viewModel.stationState
        val list = getProviderAdapter().items
        // Resulting layouts: while loading, header, providers, loading row; on error, header,
        // providers, stations, add-station row, error row with no map header; when loaded and
        // empty, header, providers, add-station row; when loaded and non-empty, header, providers,
        // map header, stations, add-station row.
        list.clear()
        list.add(viewModel.providerItem2)
        list.addAll(viewModel.providerItems2)
        val stations = viewModel.stationItems
        if (state == LoadStatus.PROGRESS) {
            list.add(ProviderItem(ItemType.TYPE_LOADING))
        } else if (state == LoadStatus.ERROR) {
            list.addAll(stations)
            list.add(viewModel.addStationItem2)
            list.add(ErrorItem(Strings.get("Retry"), Strings.get("Error")))
        } else {
            if (viewModel.stationItems.isEmpty()) {
                list.add(viewModel.addStationItem2)
            } else {
                list.add(viewModel.mapItem2)
                list.addAll(stations)
                list.add(viewModel.addStationItem2)
            }
        }
        // The list was replaced in place, so every row is redrawn rather than notifying individual
        // changes.
        getProviderAdapter().notifyDataSetChanged()
    }
}
