/*
 * Shows one location's properties screen and forwards every user action to a
 * LocationPropertiesViewModel, which holds the state. onCreate must run before createView, because
 * it obtains the view model and gives it a permission checker. createView then inflates the layout
 * and subscribes to the view model's observable values and one-shot events. onViewCreated hands
 * the fragment arguments to the view model to start loading. Values redraw the home, season,
 * landscape, info and weather sections, while events open dialogs, the landscape picker,
 * permission prompts or the final result intent.
 */
package app.location3

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseCardFragment
import app.activity.TextInputDialog
import app.android.DeviceUtils
import app.base2.LandscapeIntents
import app.storage.LandscapeStorage2
import app.storage.Permission
import requests.NavigationRequest
import uistate.PermissionRequest
import permissions.PermissionUtils
import id.ActivityPermissionChecker
import id.PermissionUiController
import locationsettings.LocationIdState
import locationsettings.LocationPropertiesViewModel
import locationsettings.SeasonState
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import yo.app.R
import v4.Logger
import yo.lib.mp.model.location.climate.SeasonMap
import yo.ui.view.YoSwitch
import views.ViewUtils
import java.util.Locale

class LocationPropertiesFragment : BaseCardFragment() {
    /**
     * Set in createView. Every section updater and the seasonSwitch getter read it, so none of
     * them may run before the view is inflated.
     */
    private lateinit var rootView: ViewGroup

    init {
        setLogTag("LocationPropertiesFragment")
    }

    private val permissionRequester = PermissionUiController(this)
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Tracks only the rename dialog, so onStop can dismiss it. Its onDismiss callback clears the
     * field again.
     */
    private var dialog: AlertDialog? = null
    /**
     * Looks the switch up on each access rather than caching it, so it always reads from the
     * current rootView.
     */
    private val seasonSwitch: SwitchCompat
        get() = rootView.findViewById<SwitchCompat>(R.id.season_switch)

    /**
     * Every subscription below runs against the viewModel assigned in onCreate. Values such as
     * title or seasonState redraw parts of the screen, and events such as renameEvent or
     * seasonEvent open one dialog or screen each time they fire.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_location_properties, container, false) as ViewGroup
        val activity = getActivity() as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        activity.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        viewModel.title.observe { setActivityTitle(it) }
        viewModel.toggleState.observe { updateHomeSection() }
        viewModel.navigationEvent.add<NavigationRequest> { handleAction(it) }
        viewModel.messageEvent.add(ToastShower(activity))
        viewModel.permissionRequestEvent.add<PermissionRequest> { requestLocationPermission(it) }
        viewModel.useLocationEvent.add<Any?> { showLocationRestrictedMessage() }
        viewModel.finishEvent.add<LocationEditState> { returnLocationResult(it) }
        viewModel.makeHomeState.observe { invalidateMenu() }
        viewModel.renameEvent.add<String> { showRename(it) }
        viewModel.landscapeName.observe { showLandscape(it) }
        viewModel.seasonState.observe { updateSeasonSection(it) }
        viewModel.seasonEvent.add<Int> { showSeasonChoices(it) }
        viewModel.namePromptEvent.add<String> { showSeasonOverrideWarning(it) }
        viewModel.forecastItems.observe { updateWeatherFragment() }
        viewModel.locationIdState.observe { updateInfoSection(it) }
        return rootView
    }

    private fun updateHomeSection() {
        // toggleState must already hold a value when its observer fires, or checkNotNull throws.
        val state = checkNotNull(viewModel.toggleState.value)
        Logger.debug(getLogTag(), "updateHomeSection: $state")
        val sectionView = rootView.findViewById<View>(R.id.home_section)
        ViewUtils.setVisible(sectionView, state.visible)
        if (!state.visible) {
            return
        }
        val imageView = sectionView.findViewById<ImageView>(R.id.home_icon)
        imageView.setImageResource(if (state.checked) R.drawable.ic_location_current else R.drawable.ic_location_fixed)
        val useSwitch = sectionView.findViewById<YoSwitch>(R.id.use_current_location_switch)
        useSwitch.setText(Strings.localize("Use current location"))
        // The listener is removed before setChecked so that syncing the switch from state doesn't
        // call onUseCurrentLocation back into the view model. The listener is then re-attached for
        // real user taps.
        useSwitch.setOnCheckedChangeListener(null)
        useSwitch.setChecked(state.checked)
        useSwitch.setOnCheckedChangeListener { _, isChecked -> viewModel.onUseCurrentLocation(isChecked) }
        val label = sectionView.findViewById<TextView>(R.id.home_label)
        label.setText(state.label)
    }

    private fun showLandscape(label: String) {
        rootView.findViewById<TextView>(R.id.landscape_title).text = Strings.localize("Landscape")
        rootView.findViewById<TextView>(R.id.landscape_name).text = label
        rootView.findViewById<View>(R.id.landscape_section).setOnClickListener { viewModel.onLandscapeClick() }
    }

    private fun updateInfoSection(state: LocationIdState) {
        val section = rootView.findViewById<View>(R.id.info_section)
        ViewUtils.setVisible(section, state.idSet)
        if (state.idSet) {
            rootView.findViewById<TextView>(R.id.info_label).setText(state.label)
            rootView.findViewById<TextView>(R.id.info_text).setText(state.text)
        }
    }

    private fun updateSeasonSection(state: SeasonState) {
        // The section is shown only when DebugFlags.showSeasonOverride is set. Its contents are
        // still filled in, so they are ready if the flag is on.
        rootView.findViewById<View>(R.id.season_section).visibility = if (DebugFlags.showSeasonOverride) View.VISIBLE else View.GONE
        val seasonLabel = rootView.findViewById<TextView>(R.id.season_override_label)
        seasonLabel.setText(Strings.localize("Override current season"))
        seasonLabel.setOnClickListener { viewModel.onSeasonClick() }
        val seasonValue = rootView.findViewById<TextView>(R.id.season_name)
        seasonValue.setOnClickListener { viewModel.onSeasonsOpened() }
        seasonValue.setText(state.name)
        val toggle = seasonSwitch
        // Same detach, set, re-attach order as the home switch, so that redrawing from SeasonState
        // doesn't report onSeasonToggled back to the view model.
        toggle.setOnCheckedChangeListener(null)
        toggle.setChecked(state.enabled)
        toggle.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onSeasonToggled(isChecked)
        }
        setSeasonButtonsEnabled(state.enabled)
    }

    private fun updateWeatherFragment() {
        // Without forecast items, the title is hidden and any weather child fragment is removed.
        // With forecast items, each forecastItems change commits a new child fragment that
        // replaces the old one.
        val hasForecast = viewModel.hasForecastItems()
        val forecastLabel = rootView.findViewById<TextView>(R.id.weather_title)
        ViewUtils.setVisible(forecastLabel, hasForecast)
        if (!hasForecast) {
            val existing = childFragmentManager.findFragmentById(R.id.weather_container)
            if (existing != null) {
                childFragmentManager.beginTransaction().remove(existing).commit()
            }
            return
        }
        forecastLabel.setText(Strings.localize("Weather"))
        val fragment = LocationPropertiesFragment2.newInstance(viewModel.locationId)
        // Assigns this fragment's own arguments bundle to the child, replacing any arguments
        // newInstance set.
        fragment.arguments = getArguments()
        childFragmentManager.beginTransaction().replace(R.id.weather_container, fragment).commit()
    }

    private fun requestLocationPermission(request: PermissionRequest) {
        // Only location requests are served. The first permission entry must exist and be
        // Permission.LOCATION, otherwise this throws. The actual permission list comes from
        // PermissionUtils, not from the request.
        if (request.permissions[0] != Permission.LOCATION) {
            throw Error("Unsupported permission ${request.permissions[0]}")
        }
        val requestCode = request.requestCode
        val permissions = PermissionUtils.locationPermissions()
        // The request must carry a callback. PermissionUiController keeps it under requestCode so
        // onRequestPermissionsResult can route the answer back.
        val callback = checkNotNull(request.callback)
        permissionRequester.requestPermissionsWithCallback(requestCode, permissions, callback)
    }

    private fun returnLocationResult(state: LocationEditState) {
        val intent = Intent()
        intent.putExtra("extra_location_id", state.id)
        intent.putExtra("exta_location_changed", state.isHomeChanged)
        intent.putExtra("extra_location_renamed", state.isRenamed)
        Logger.debug(getLogTag(), "onResult: $state")
        // -1 is the value of Activity.RESULT_OK. The caller reads the id, changed and renamed
        // flags from the intent extras under the keys above.
        finishWithResult(-1, intent)
    }

    private fun handleAction(action: NavigationRequest) {
        // 11 opens the system location settings, 12 the landscape picker
        when (action.code) {
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }

            // 12 is also the request code used for the picker, which onActivityResult matches.
            12 -> openLandscapeSelection()
        }
    }

    private fun openLandscapeSelection() {
        val landscapeId = viewModel.resolvedLocationId
        // The picker is started with the view model's resolvedLocationId. Its answer returns
        // through onActivityResult with request code 12.
        startActivityForResult(LandscapeIntents.landscapePickIntent(landscapeId), 12)
    }

    /**
     * Disabling both views blocks season choice while the override switch is off, though their
     * click listeners stay attached.
     */
    private fun setSeasonButtonsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(R.id.season_override_label).setEnabled(enabled)
        rootView.findViewById<View>(R.id.season_name).setEnabled(enabled)
    }

    private fun showLocationRestrictedMessage() {
        val builder = AlertDialog.Builder(getActivity())
        builder.setMessage(Strings.localize("Location access restricted for YoWindow.") + " " + Strings.localize("Enable location access in YoWindow system settings."))
        // The positive button opens this app's system details screen, where location access can be
        // enabled.
        builder.setPositiveButton(
            Strings.format("Open {0}", Strings.appName())
        ) { _, _ ->
            val context = this@LocationPropertiesFragment.requireContext()
            val intent = DeviceUtils.getAppDetailsIntent(context)
            startActivity(intent)
        }
        builder.create().show()
    }

    private fun showRename(label: String) {
        val activity = requireActivity()
        val dialog = TextInputDialog(activity)
        // Clearing the field on dismiss keeps onStop from dismissing a dialog that is already
        // gone.
        dialog.onDismiss = { this@LocationPropertiesFragment.dialog = null }
        dialog.onConfirm = { text -> viewModel.onNameChanged(text) }
        // create may return null, so show is called only when a dialog was built. The typed text
        // reaches the view model through onNameChanged.
        val renameDialog = dialog.create(Strings.localize("Rename"), Strings.localize("Name"), label, 1)
        this.dialog = renameDialog
        renameDialog?.show()
    }

    private fun showSeasonOverrideWarning(name: String) {
        val title = Strings.localize("Warning").uppercase(Locale.ROOT)
        val message = Strings.format("Do you really want to override the season for {0}?", name)
        val builder = AlertDialog.Builder(getActivity())
        builder.setMessage(message)
        builder.setTitle(title)
        // Only OK calls onSeasonsEnabled. Cancel and back both end in the cancel listener.
        builder.setPositiveButton("OK") { _, _ -> viewModel.onSeasonsEnabled() }
        builder.setNegativeButton(Strings.localize("Cancel")) { dialogInterface, _ -> dialogInterface.cancel() }
        // Cancelling turns the switch off. Once updateSeasonSection has attached its listener,
        // this also reports onSeasonToggled(false) to the view model.
        builder.setOnCancelListener { seasonSwitch.setChecked(false) }
        builder.create().show()
    }

    private fun showSeasonChoices(selected: Int) {
        // The list length comes from SEASON_NAMES, while its order follows SEASONS. Entry i is the
        // name of SEASONS[i], and a missing name becomes an empty key before localizing.
        val seasonCount = SeasonMap.SEASON_NAMES.size
        val seasons = Array(seasonCount) { "" }
        for (i in 0 until seasonCount) {
            val key = SeasonMap.SEASON_NAMES[SeasonMap.SEASONS[i]] ?: ""
            seasons[i] = Strings.localize(key)
        }
        val builder = AlertDialog.Builder(getActivity())
        builder.setTitle(Strings.localize("Override current season"))
        // selected marks the pre-checked row. A tap closes the dialog and passes the tapped row
        // position, not a SeasonMap value, to onSeasonSelected.
        builder.setSingleChoiceItems(seasons, selected) { dialogInterface, which ->
            dialogInterface.dismiss()
            viewModel.onSeasonSelected(which)
        }
        // As with the warning dialog, backing out without a choice switches the override off.
        builder.setOnCancelListener { seasonSwitch.setChecked(false) }
        builder.create().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log2.info(getLogTag(), "onActivityResult: request=$requestCode, result=$resultCode")
        // Only a successful picker result (request 12, result -1) is handled. Every result still
        // reaches the superclass below.
        if (requestCode == 12 && resultCode == -1) {
            // Without a selected landscape the result is dropped entirely
            val landscapeId = data?.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(landscapeId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before createView, which subscribes to the lateinit viewModel. The permission
        // checker is set here so it exists before any permission request.
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        val activity = requireActivity()
        viewModel.permissionManager = ActivityPermissionChecker(activity, LandscapeStorage2.policy)
        // Enables the options menu, which onCreateOptionsMenu fills from makeHomeState.
        setOptionsMenuEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops repeated inflation from duplicating items when invalidateMenu
        // rebuilds the menu after makeHomeState changes. makeHomeState must already have a value,
        // or the !! throws.
        menu.clear()
        val state = viewModel.makeHomeState.value!!
        inflater.inflate(R.menu.location_properties, menu)
        val rename = menu.findItem(R.id.action_rename)
        rename.setTitle(Strings.localize("Rename"))
        rename.setVisible(state.canRename)
        val makeHome = menu.findItem(R.id.action_set_home)
        makeHome.setTitle(Strings.localize("Set as Home"))
        makeHome.setVisible(state.canSetHome)
    }

    override fun onDestroyView() {
        // Lets the view model drop what it holds for this view before the view goes away.
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_set_home) {
            viewModel.onMakeHomeClick()
            return true
        } else if (item.itemId == R.id.action_rename) {
            viewModel.onRenameClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Only request codes that have a stored callback from requestLocationPermission are
        // handled here. requireNoNulls throws if the platform passes any null permission name.
        if (permissionRequester.hasCallback(requestCode)) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions.requireNoNulls(), grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        // Only the rename dialog is tracked, so the other alert dialogs are not dismissed here.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The advanced section is shown only when DebugFlags.showAdvanced is set.
        rootView.findViewById<View>(R.id.advanced_section).visibility = if (DebugFlags.showAdvanced) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advanced_title).text = Strings.localize("Advanced")
        val arguments = getArguments()
        // With no arguments, the view model never receives onViewCreated, so no location is
        // loaded.
        if (arguments != null) {
            viewModel.onViewCreated(LocationArguments.fromBundle(arguments))
        }
    }

    override fun onBackPressed(): Boolean {
        // The back press is always consumed here. Whether the screen closes, for example through
        // finishEvent, is left to the view model.
        viewModel.onBackPressed()
        return true
    }
}
