/*
 * Shows weather stations as markers on a map and drives a bottom sheet with details for the
 * selected station. createView inflates the layout, wires listeners on an activity-scoped view
 * model and builds a map controller. onStart loads the map once, and when the map reports ready,
 * setupMap centers the camera and asks the view model for stations. Station updates come back
 * through the observer and rebuild the markers, with two maps linking marker ids and station ids
 * so a marker click becomes a view-model call. Selection events from the view model swap marker
 * visibility and open or collapse the sheet with a child detail fragment.
 */
package app.stations.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.activity.BaseCardFragment
import app.android.BundleExtensions
import app.android.BundleMapper
import app.android.ContextExtensions
import app.base2.AppServices
import app.resources2.BoolIds
import app.resources2.DimenIds
import app.resources2.IconIds
import app.resources2.StyleIds
import app.stations.StationItem
import app.stations.StationsMapViewModel
import app.ui2.DialogHelper
import app.ui2.MarkerIcons
import yo.app.R
import app.core.DebugFlags
import weather.station.ui.StationDetailFragment
import geo.LatLng2
import geo.MapController
import geo.MapMarker
import geo.MarkerOptions2
import i18n.Strings
import v4.Logger
import app.util2.ArgsBundle
import rs.lib.mp.event.EventListeners
import di.StationsState
import views.ViewUtils
import yo.lib.mp.model.YoModel

class StationsMapFragment : BaseCardFragment() {

    /**
     * Comes from the activity's ViewModelProvider, so the instance lives as long as the activity
     * and is shared with anything else in it that asks for the same class.
     */
    private lateinit var viewModel: StationsMapViewModel
    /**
     * Set at the start of createView; the bottomSheetView and progressBar getters read through it,
     * so they only work after that.
     */
    private lateinit var rootView: View

    // Map
    private var mapLoadStarted = false
    /**
     * Null until createView builds the controller; checkMapService reports no map service while it
     * is null.
     */
    private var map: MapController? = null
    /**
     * Holds the most recent highlight marker added for a selection; deselection only hides it.
     */
    private var selectedMarker: MapMarker? = null

    /**
     * Maps a map marker id to a station item id, so the marker click listener can find the clicked
     * station.
     */
    private val stationIdsByMarker     = mutableMapOf<String, String>()
    /**
     * Maps a station item id to its normal marker, so selection can hide that marker and a new
     * station list can hide all the old ones.
     */
    private val markersByStationId     = mutableMapOf<String, MapMarker>()

    // Bottom Sheet
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>

    // State objects
    private val stationsObserver: (StationsState?) -> Unit = { handleStationsUpdate(checkNotNull(it)) }

    override fun createView(
        inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // checkNotNull throws IllegalStateException if the fragment is inflated without a parent
        // container.
        rootView = ViewUtils.inflater(checkNotNull(parent)).inflate(
            R.layout.fragment_stations_map, parent,false
        )

        // Must run after rootView is assigned, because the bottom sheet view is looked up through
        // it.
        setupBottomSheet()

        val activity = requireActivity()
        viewModel = ViewModelProvider(activity)[StationsMapViewModel::class.java]
        viewModel.stationsState.observe(stationsObserver)

        // A reported station recenters the camera at the current zoom (see moveCamera).
        viewModel.setStationSelectListener { geoLoc ->
            moveCamera(LatLng2(geoLoc.latitude, geoLoc.longitude))
        }
        viewModel.setSelectionStateListener { state ->
            updateDetailPanel(state)
        }
        // Fires with selected true or false; updateMarkerSelection swaps which marker is shown for
        // that station.
        viewModel.setSelectionListener { station, selected ->
            updateMarkerSelection(station, selected)
        }

        viewModel.setUnlimitedRequiredListener {
            DialogHelper.showUnlockDialog(activity)
        }

        // A null args value throws here; otherwise the map is turned into a Bundle and set as the
        // activity result.
        viewModel.setLicenseRequestListener { args ->
            val bundle = BundleMapper.toBundleOrThrow(checkNotNull(args).toMap())
            returnResult(bundle)
        }

        /**
         * Creates the map controller; the map itself is loaded in onStart
         */
        val map = AppServices.mapFactory.createMapController(activity)
        this.map = map
        // A freshly built controller has not loaded yet, so the flag is cleared and the next
        // onStart loads it.
        mapLoadStarted = false

        /**
         * sets up the map once it is ready
         */
        map.onMapReady.add(EventListeners.create { ready: Boolean ->
            if (ready) {
                // A false ready value leaves the map unconfigured and stations are never
                // requested.
                setupMap()
            }
        })

        // requireArguments throws if the fragment was created without arguments.
        val launchArgs  = BundleExtensions.toMap(this.requireArguments())
        viewModel.setLaunchArgs(ArgsBundle(launchArgs))
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the error dialog can show again each time the service is
        // missing.
        val mapServiceAvailable = checkMapService()
        // mapLoadStarted is set once the load begins, so a later onStart does not repeat
        // createMapAndLoadAsync.
        if(!mapLoadStarted && mapServiceAvailable) {
            /**
             * Create and loads a map
             */
            map?.createMapAndLoadAsync(R.id.map_container)
            mapLoadStarted = true
        }
        // Forwarded on every start, even when the load was skipped because the service is
        // unavailable.
        map?.onStart()
        viewModel.onLicenseChanged()
    }

    override fun onBackPressed(): Boolean {
        // true marks the back press as consumed and happens only when the view model actually
        // cleared a selection; false lets the default back handling run.
        if (viewModel.deselectIfSelected()) return true
        return false
    }

    override fun onDestroyView() {
        // Paired with the observe call in createView, so a recreated view does not leave a second
        // observer behind.
        viewModel.stationsState.removeObserver(stationsObserver)
        super.onDestroyView()
    }

     private fun checkMapService(): Boolean {
         val map_ = map ?: return false
        if (map_.isMapServiceAvailable()) {
            return true
        }
         map_.showErrorDialog()
        // Reports false after showing the error dialog, so onStart does not start the async map
        // load when the service is unavailable.
        return false
    }

    private fun handleStationsUpdate(state: StationsState) {
        Logger.debug("StationsMapFragment", "handleStationsUpdate: $state")
        ViewUtils.setVisible(progressBar, state.isLoading)
        // An error state is checked first and wins if both flags are set; a state that is neither
        // only updates the progress bar.
        when {
            state.isError -> {
                Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_LONG).show()
            }
            state.isSuccess -> {
                // Markers are added on every successful update, replacing the earlier ones.
                state.data()?.let { addStationMarkers(it as List<StationItem>) }
            }
        }
    }

    private fun setupMap() {
        // When the activity intent lacks extra_lat or extra_long, the fixed defaults given here
        // are used instead.
        val lat = getActivityIntent().getDoubleExtra("extra_lat", 40.705311)
        val lng = getActivityIntent().getDoubleExtra("extra_long", -74.2581954);
        val location = LatLng2(lat, lng);
        val map_ = this.map
        map_ ?: return

        if (resources.getBoolean(BoolIds.useMapStyle)) {
            map_.loadStyle(StyleIds.mapStyle)
        }

        /**
         * clear selection on map click
         */
        map_.setOnMapClickListener { viewModel.resetSelection() }

        /**
         * camera and central marker
         */
        map_.moveCamera(location, 10.57f, false)
        val pos = LatLng2(lat, lng)
        map_.addMarkerFromResource(MarkerOptions2(IconIds.locationMarker, pos, 0.9f))

        /**
         * on map marker clicks
         */
        map_.uISettings.zoomControlsEnabled = true
        // Station markers return true to consume the click. Markers not in stationIdsByMarker,
        // such as the location marker and the highlight marker, return false so the map's default
        // handling runs. Stations are requested only after this setup, so markers always have a
        // ready map.
        map_.setOnMarkerClickListener {
            val stationId = stationIdsByMarker[it.id]
            if (stationId != null) {
                viewModel.onStationClick(stationId)
                true
            } else {
                false
            }
        }

        /**
         * load the stations
         */
        viewModel.requestStations()
    }

    private fun moveCamera(position: LatLng2) {
        map?.let {
            // The current cameraPosition.value is passed back as the zoom, so only the center
            // changes.
            val zoom = it.cameraPosition.value
            it.moveCamera(position, zoom, false);
        }
    }

    /**
     * When selected is true but the view model has no selectedStation, nothing changes and the
     * sheet keeps its current state.
     */
    private fun updateDetailPanel(selected: Boolean) {
        if (!selected) {
            collapseBottomSheet()
            removeDetailFragment()

        } else {
            val station = viewModel.selectedStation
            if(station != null) {
                showStationDetails(station)
            }
        }
    }

    /**
     * With selected true, a highlight marker is added at the station. If there is no map or
     * context, or the bitmap cannot load, the method returns before hiding the normal marker, so
     * that station shows no marker change. With selected false, the last highlight marker is
     * hidden and the normal marker shown again.
     */
    private fun updateMarkerSelection(station: StationItem, selected: Boolean) {
        Logger.debug("StationsMapFragment", "onStationSelectionChange: ${station.itemId}, selected=$selected")
        if (selected) {
            /**
             * Add a new one selected marker on right place
             */
            val map_ = map ?: return
            val position = LatLng2(station.latitude, station.longitude)
            val ctx = this.context ?: return
            val selectedMarker = ContextExtensions.getDrawableBitmap(ctx, MarkerIcons.SELECTED) ?: return
            val options = MarkerOptions2(selectedMarker, position, 1f)
            this.selectedMarker = map_.addMarkerFromBitmap(options)
        } else {
            /**
             * hide current selected marker
             */
            this.selectedMarker?.isVisible = false
        }
        /**
         * hide normal marker of selected station
         * and show othere normal markers in other cases
         */
        markersByStationId[station.itemId]?.isVisible = !selected
    }

    private fun returnResult(bundle: Bundle) {
        val intent = Intent().apply { putExtras(bundle) }
        // Only sets RESULT_OK with the bundle as extras; finishing the activity is left to other
        // code.
        requireActivity().setResult(Activity.RESULT_OK, intent)
    }

    // ------------------------------------------------
    // STATION SELECTION
    // ------------------------------------------------

    private fun findDetailFragment(): StationDetailFragment?
        = childFragmentManager.findFragmentById(R.id.detail_container) as StationDetailFragment?

    private fun removeDetailFragment() {
        // Removal is skipped when no detail fragment is in the container; commit runs
        // asynchronously.
        val detailFragment = findDetailFragment()
        if (detailFragment != null) {
            childFragmentManager
                .beginTransaction()
                .remove(detailFragment)
                .commit()
        }
    }

    private fun showStationDetails(station: StationItem) {
        /**
         * expand the bottom sheet if it is not expanded yet
         */
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        val activity: Context = this.requireActivity()

        // set up heading info (name, city, state)
        val stationName = bottomSheetView.findViewById<TextView>(R.id.station_name)
        // Heading reads as "title (summary)", e.g. "Main St (Springfield)".
        stationName.text = "${station.title} (${station.summary})"
        val iconDrawable: Drawable? = ContextCompat.getDrawable(activity, IconIds.stationIcon)
        stationName.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        stationName.compoundDrawablePadding = activity.resources.getDimensionPixelSize(DimenIds.iconPadding)

        bottomSheetView.findViewById<TextView>(R.id.station_summary).text = station.distanceLabel

        // set up select action
        val selectButton = bottomSheetView.findViewById<Button>(R.id.select_button)
        selectButton.text = Strings.get("Select");
        // The click lambda captures this station, so the button acts on the station shown when the
        // sheet was filled.
        selectButton.setOnClickListener { onSelectButtonClick(station, it) };

        // add current station fragment
        val currentDetailFrag: Fragment = StationDetailFragment()
        // The detail fragment gets this fragment's own arguments object, not values built from the
        // station.
        currentDetailFrag.arguments = arguments
        // replace puts the new detail fragment in place of any one already in the container.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.detail_container, currentDetailFrag)
            .commit()
    }

    private fun onSelectButtonClick(station: StationItem, v: View) {
        viewModel.selectStation(station)
    }

    private fun collapseBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    // ------------------------------------------------
    // STATION MARKERS
    // ------------------------------------------------

    private fun addStationMarkers(stations: List<StationItem>) {
        Logger.debug("StationsMapFragment", "showStations: count=${stations.size}")

        val ctx = this.context ?: return
        // Both marker bitmaps must load. If either is missing, the method returns before clearing,
        // so the previous markers stay in place.
        val stationMarker = ContextExtensions.getDrawableBitmap(ctx, MarkerIcons.STATION) ?: return
        val ctx1 = this.context ?: return
        val paidStationMarker = ContextExtensions.getDrawableBitmap(ctx1, MarkerIcons.PAID_STATION) ?: return

        // Old markers are hidden rather than removed from the map; clearing both lookups means
        // their ids no longer resolve on click.
        markersByStationId.values.forEach { it.isVisible = false }
        markersByStationId.clear()
        stationIdsByMarker.clear()

        for (station in stations) {
            val licenseManager = YoModel.licenseManager
            // The paid icon is used only when show_extras is on, the station has paidPws set and
            // the license is not unlimited. For example, show_extras true, paidPws true and
            // isUnlimited false gives the paid icon; any one of them the other way gives the
            // normal icon.
            val paidShown = DebugFlags.show_extras && station.paidPws && !licenseManager.isUnlimited
            val markerBitmap = if(paidShown) paidStationMarker else stationMarker

            val pos = LatLng2(station.latitude, station.longitude)
            val options = MarkerOptions2(markerBitmap, pos, 1f)
            // With no map, the station is skipped and not recorded in either lookup.
            val marker = map?.addMarkerFromBitmap(options) ?: continue

            // If two stations share an itemId, the later marker overwrites the first in
            // markersByStationId, while both marker ids still map to that itemId.
            markersByStationId[station.itemId] = marker
            stationIdsByMarker[marker.id] = station.itemId
        }
    }

    // ------------------------------------------------
    // BOTTOM SHEET SETUP
    // ------------------------------------------------

    private fun setupBottomSheet() {
        // Setting a click listener makes the sheet clickable, so taps on it are handled by the
        // sheet itself.
        bottomSheetView.setOnClickListener { onSheetTap(it) }
        // BottomSheetBehavior.from throws IllegalArgumentException if the view has no
        // BottomSheetBehavior in a CoordinatorLayout.
        val behavior = BottomSheetBehavior.from(bottomSheetView)
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        bottomSheetBehavior = behavior
        // The sheet starts collapsed until a station is selected.
        collapseBottomSheet()
    }

    // Consumes taps on the sheet without doing anything
    private fun onSheetTap(v: View) {
    }

    /**
     * Each access runs a new findViewById on rootView; nothing is cached.
     */
    private val bottomSheetView: ViewGroup
        get() = rootView.findViewById(R.id.bottom_sheet)

    private val progressBar: ProgressBar
        get() = rootView.findViewById(R.id.progress_bar)

}
