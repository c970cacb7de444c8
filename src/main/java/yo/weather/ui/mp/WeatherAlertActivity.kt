/*
 * Shows one weather alert, chosen by the locationId and alertId intent extras, on a screen backed
 * by WeatherAlertViewModel. Setup sets the title, keeps a title view in step with area-name events
 * and registers a report listener. Only after that does it ask the view model to load the alert.
 * Each report rebinds the provider info and, once an alert exists, installs a single-row adapter.
 * onPreDestroy unregisters both listeners.
 */
package yo.weather.ui.mp

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseHostActivity
import app.android.DeviceUtils
import app.stations.WeatherAlertItem
import app.stations.WeatherAlertViewModel
import app.ui2.AlertProviderBinder
import app.ui2.AlertViewBinder
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.alert.WeatherAlert
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertActivity : BaseHostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherAlertViewModel
    /**
     * Set in onPreDestroy; the report listener checks this flag.
     */
    private var finished = false
    private lateinit var onAlertReport: (WeatherAlertReport?) -> Unit

    override fun initHostContent(bundle: Bundle?) {
        setContentView(R.layout.weather_alert)
        // Both extras are required. getStringExtra yields null for a missing one, and the cast to
        // String then throws.
        val locationId = intent.getStringExtra("locationId") as String
        val alertId = intent.getStringExtra("alertId") as String
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProvider(this).get(WeatherAlertViewModel::class.java)
        setTitle(viewModel.title)
        // The current area name is shown at once, and the listener added next keeps it updated.
        titleView.text = viewModel.areaNameEvent.value
        viewModel.areaNameEvent.add(this::onAreaNameChange)
        val recyclerView = findViewById<RecyclerView>(R.id.list)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(SpacingDecoration(DeviceUtils.dpToPx(0)))
        // Held in a lateinit field so that the same lambda instance can be removed in
        // onPreDestroy.
        onAlertReport = add@{ report: WeatherAlertReport? ->
            // Reports arriving while the screen is being destroyed are ignored
            if (finished) return@add
            // A null report passes a null provider to the binder.
            AlertProviderBinder.bindProviderInfo(this, report?.provider)
            val alert = viewModel.alert ?: return@add
            // Every report that finds an alert replaces any earlier adapter with a new one.
            recyclerView.adapter = AlertAdapter(locationId, alert)
        }
        viewModel.alertReportEvent.add(onAlertReport)
        // Called after the listener is added, so a report raised by the load can reach it.
        viewModel.loadAlert(locationId, alertId)
    }

    override fun onPreDestroy() {
        finished = true
        viewModel.areaNameEvent.remove(this::onAreaNameChange)
        viewModel.alertReportEvent.remove(onAlertReport)
    }

    private fun onNavigationClick(view: View) {
        onBackPressed();
    }

    private val titleView: TextView get() {
        return findViewById(R.id.title)
    }
    
    private fun onAreaNameChange(text: String?) {
        titleView.text = text
    }

    companion object

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Adds spacing pixels below every item except the last. For example, with three items,
     * positions 0 and 1 get a bottom offset and position 2 gets none.
     */
    class SpacingDecoration(private val spacing: Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val adapter = parent.adapter
            // Without an adapter, or for the last position, outRect is left untouched.
            if (adapter == null || parent.getChildAdapterPosition(view) == adapter.itemCount - 1) return
            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    /**
     * Always reports exactly one row, built from the single alert it was given.
     */
    class AlertAdapter(private val locationId: String, private val alert: WeatherAlert) : RecyclerView.Adapter<AlertViewHolder>() {

        /**
         * position is ignored. Each bind builds a fresh WeatherAlertItem from the alert.
         */
        private fun bindAlert(holder: AlertViewHolder, position: Int) {
            val itemView = holder.itemView
            val item = WeatherAlertItem(alert)
            AlertViewBinder.bind(itemView, item)
            itemView.findViewById<TextView>(R.id.description).also {
                // A null description hides the view with GONE and clears its text, so a reused
                // view keeps no old content.
                it.visibility = if (item.getDescriptionText() != null) View.VISIBLE else View.GONE
                it.text = item.getDescriptionText() ?: ""
            }
            itemView.findViewById<TextView>(R.id.instruction).also {
                // The instruction row follows the same rule, using the alert's own instruction
                // field.
                it.visibility = if (alert.instruction != null) View.VISIBLE else View.GONE
                it.text = alert.instruction ?: ""
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlertViewHolder {
            val li = LayoutInflater.from(parent.context)
            val itemView = li.inflate(R.layout.alert_list_item, parent, false)
            return AlertViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            bindAlert(holder, position)
        }

        override fun getItemCount(): Int {
            return 1
        }
    }
}
