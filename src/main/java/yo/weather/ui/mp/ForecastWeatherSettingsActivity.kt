/*
 * Hosts the forecast settings screen. ForecastSettingsViewModel holds the state, and the activity
 * only wires views to it. Setup loads the intent's arguments, fills a list from the view model's
 * items and forwards taps back as ProviderItem2 selections. The view model drives the screen
 * through callbacks for confirm dialogs, title changes and closing. Leaving first asks the view
 * model to apply changes.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseHostActivity
import app.android.toMap
import app.stations.ForecastSettingsViewModel
import app.stations.ProviderItem2
import yo.app.R
import app.ui2.StationListAdapter
import app.util2.ArgsBundle
import dialog.ConfirmDialog
import i18n.Strings
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : BaseHostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView
    /**
     * Kept in a field so that the same instance added to titleEvent can be removed in
     * onPreDestroy.
     */
    private val titleListener: (String)-> Unit = {setTitle(it)}

    override fun initHostContent(bundle: Bundle?) {
        setContentView(R.layout.forecast_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this).get(ForecastSettingsViewModel::class.java)
        viewModel.onConfirmRequest = {showConfirmDialog(it)}
        viewModel.onApplied = {finish()}
        viewModel.titleEvent.add(titleListener)
        // Extras are turned into a map and wrapped in ArgsBundle. Without extras, the view model
        // receives null.
        viewModel.loadArguments(intent.extras?.toMap()?.let{ ArgsBundle(it)})
        recyclerView = findViewById(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = StationListAdapter()
        recyclerView.adapter = adapter
        // The adapter gets its own copy of the items. A tapped index is mapped back through
        // viewModel.items, so both lists rely on the same order.
        adapter.addItems(ArrayList(viewModel.items))
        adapter.selectionListener = {
            val item2 = viewModel.items[it] as ProviderItem2
            viewModel.onItemSelected(item2)
        }
    }
    
    override fun onPreDestroy() {
        viewModel.titleEvent.remove(titleListener)
    }

    override fun onBackPressed() {
        // When apply() returns true, the back press is consumed and the activity stays open here.
        if (viewModel.apply()) return
        return super.onBackPressed();
    }

    private fun onNavigationClick(view: View) {
        // The toolbar arrow goes through the same apply() check as the back key.
        onBackPressed();
    }

    private fun showConfirmDialog(dialog: ConfirmDialog) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(dialog.message)
        // Only the dialog's message is used. Yes resets the location settings, and No saves and
        // closes.
        builder.setPositiveButton(Strings.get("Yes"), DialogInterface.OnClickListener { _, _ -> onConfirmClicked() })
        builder.setNegativeButton(Strings.get("No"), DialogInterface.OnClickListener { _, _ -> onCancelClicked() })
        builder.create().show()
    }
    
    private fun onConfirmClicked() {
        viewModel.resetLocationSettings()
    }

    private fun onCancelClicked() {
        viewModel.saveAndClose()
    }
}
