/*
 * Shows a location's weather settings as a list driven by WeatherItemsViewModel. The view model's
 * nameEvent sets the screen title, and its titleEvent delivers the SettingsItem list, which
 * bindItems turns into MenuItem2 rows. A row tap passes its position back to the view model, which
 * may answer through onActivityOpen with a NavigationRequest; that request's code picks the
 * settings intent and also serves as the request code. When the started screen returns, the view
 * model is asked to refresh its items, and the view model is released in onPreDestroy.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseHostActivity
import app.startup.Host
import app.stations.SettingsItem
import app.stations.WeatherItemsViewModel
import app.ui.buildStationLabel
import app.location3.LocationListAdapter
import app.resources2.MenuIds
import intents.SettingsIntents
import requests.NavigationRequest
import rs.lib.mp.ui.MenuItem2
import yo.app.R

class LocationWeatherSettingsActivity : BaseHostActivity(Host.startupGate) {
    private lateinit var viewModel: WeatherItemsViewModel
    private lateinit var adapter: LocationListAdapter
    /**
     * One listener instance is kept, so every rebind of the list attaches the same object.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> onItemClicked(parent, view, position, id) }

    private fun findListView2() = findViewById<ListView>(R.id.list)

    override fun initHostContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view -> onNavigateUpClicked(view) }
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // The listeners and onActivityOpen are wired before updateName is called, so any event it
        // raises already reaches this screen.
        viewModel = ViewModelProvider(this).get(WeatherItemsViewModel::class.java)
        viewModel.nameEvent.add<String> {
            setTitle(it)
        }
        viewModel.titleEvent.add<List<SettingsItem>> {
            bindItems(it)
        }
        viewModel.onActivityOpen = { startRequestedActivity(it) }
        viewModel.updateName()
    }

    override fun onPreDestroy() {
        viewModel.release()
        super.onPreDestroy()
    }

    private fun startRequestedActivity(event: NavigationRequest) {
        // Only codes 1 and 2 are handled and any other code throws, so a new kind of request needs
        // its own branch here.
        val intent = when(event.code) {
            1 -> SettingsIntents.createPrimaryIntent(event.args)
            2 -> SettingsIntents.createSecondaryIntent(event.args)
            else -> throw IllegalArgumentException("Unexpected code ${event.code}")
        }
        startActivityForResult(intent, event.code)
    }

    private fun bindItems(items: List<SettingsItem>) {
        val menuItems = items.map { item ->
            val menuItem = MenuItem2(item.id.toString(), item.title.toString())
            // Only the item whose id is 0 gets a station label instead of its summary, and only
            // while stationInfo is non-null; checkNotNull rereads the property after the null
            // test.
            menuItem.description = if (item.id != 0) item.summary else {
                if (viewModel.stationInfo != null) buildStationLabel(checkNotNull(viewModel.stationInfo)) else item.summary
            }
            menuItem
        }
        // A new adapter is built on every call and replaces the previous one, so each titleEvent
        // redraws the whole list.
        adapter = LocationListAdapter(this, MenuIds.listItem, menuItems)
        findListView2().let {
            it.adapter = adapter
            it.onItemClickListener = itemClickListener
        }
    }

    private fun onItemClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        viewModel.openItem(position)
    }

    private fun onNavigateUpClicked(view: View) {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that arrives before the host is ready is dropped here, without a refresh and
        // without calling super.
        if (!isAsyncReady()) return
        viewModel.refreshItems()
        super.onActivityResult(requestCode, resultCode, data)
    }
}
