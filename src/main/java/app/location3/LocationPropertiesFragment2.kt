/*
 * Shows the forecast items held by a LocationPropertiesViewModel shared with the parent fragment,
 * and routes this screen's events. onViewCreated gets the view model and subscribes to navigation
 * events before it builds the list. Item clicks go to onForecastItemClick, navigation codes 13 and
 * 14 start settings activities, and activity results go back through onProviderChanged.
 */
package app.location3

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseCardFragment
import app.resources2.MenuIds
import app.ui.buildStationLabel
import app.util2.ArgsBundle
import intents.SettingsIntents
import locationsettings.LocationPropertiesViewModel
import yo.app.R
import requests.NavigationRequest
import rs.lib.mp.ui.MenuItem2
import views.ViewUtils

/**
 * Lists the providers of the given location
 */
class LocationPropertiesFragment2: BaseCardFragment() {
    private lateinit var viewModel: LocationPropertiesViewModel
    private var adapter: LocationListAdapter? = null

    /**
     * The list is looked up on each access, so it works only while the view exists; requireView
     * throws otherwise.
     */
    private val listView: ListView
        get() = requireView().findViewById<ListView>(R.id.list)

    companion object Factory {
        fun newInstance(locationId: String?): LocationPropertiesFragment2 {
            val fragment = LocationPropertiesFragment2()
            // The id is stored under extra_location_id, the key that LocationArguments reads; a
            // null id here would make its checkNotNull throw.
            fragment.arguments = Bundle().also {
                it.putString("extra_location_id", locationId)
            }
            return fragment
        }
    }

    init {
        setLogTag("WeatherPropertiesFragment")
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.location_weather_properties_fragment, container, false) as ViewGroup
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Scoping to the parent fragment gives this fragment the same view model instance that the
        // parent holds.
        viewModel = ViewModelProvider(requireParentFragment()).get(LocationPropertiesViewModel::class.java)
        viewModel.navigationEvent.add(changeObserver)

        val root = view as ViewGroup
        setupList(root)
    }

    private fun updateSelection(position: Int) {
        viewModel.onProviderChanged(position)
    }

    private fun setupList(root: ViewGroup) {
        val activity = requireActivity()
        val titleTextView = root.findViewById<TextView>(R.id.title)
        titleTextView.text = viewModel.locationInfo.name
        ViewUtils.setVisible(titleTextView, false)

        val items = viewModel.forecastItems.value.map {
            val item = MenuItem2(it.id, it.title)
            val station = it.station
            // Items with a station show a label built from it; the others fall back to their
            // summary.
            item.description  = if (station != null) buildStationLabel(station) else it.summary
            item
        }
        adapter = LocationListAdapter(activity, MenuIds.menu09, items)
        listView.setAdapter(adapter)

        listView.setOnItemClickListener { parent, view, position, id ->
            onItemClick(parent, view, position, id)
        }
    }

    /**
     * changeObserver reads launchObserver only when it is invoked, so declaring launchObserver
     * after it causes no problem. A null request throws IllegalStateException.
     */
    private val changeObserver: (NavigationRequest?) -> Unit = { request -> launchObserver(checkNotNull(request)) }
    /**
     * A missing args bundle is replaced by an empty ArgsBundle. Only codes 13 and 14 launch an
     * activity, reusing the same number as the request code; any other code does nothing.
     */
    private val launchObserver: (NavigationRequest?) -> Unit = { request ->
        checkNotNull(request)
        val args = request.args ?: ArgsBundle()
        when (request.code) {
            13 -> {
                val intent = SettingsIntents.createPrimaryIntent(args)
                startActivityForResult(intent, 13)
            }
            14 -> {
                val intent = SettingsIntents.createSecondaryIntent(args)
                startActivityForResult(intent, 14)
            }
        }
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel.onForecastItemClick(position)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        updateSelection(requestCode)
    }

    override fun onDestroyView() {
        // Removing the observer here pairs with the add in onViewCreated, so a recreated view does
        // not register a second observer.
        viewModel.navigationEvent.remove(changeObserver)
        super.onDestroyView()
    }
}
