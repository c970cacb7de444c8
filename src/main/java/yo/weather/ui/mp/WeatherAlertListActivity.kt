/*
 * Shows the weather alerts for one location, whose id arrives in the launching intent under
 * "locationId". initHostContent sets up the toolbar, gets the view model, keeps the area name text
 * in step with it, and registers the alert listener before calling loadAlerts. Each report that
 * arrives sets a new AlertAdapter on the list. Tapping an alert that has details opens
 * WeatherAlertActivity with the location and alert ids. onPreDestroy raises the destroyed flag and
 * detaches both listeners.
 */
package yo.weather.ui.mp

import android.content.Intent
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
import app.stations.WeatherAlertsViewModel

import app.ui2.AlertProviderBinder
import app.ui2.AlertViewBinder
import yo.app.R

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertListActivity : BaseHostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: WeatherAlertsViewModel
    /**
     * Set only in onPreDestroy. The alert listener checks it so that a report arriving late does
     * not touch views or set an adapter.
     */
    private var destroyed: Boolean = false
    /**
     * Kept in a field so that onPreDestroy can pass the same function instance to alertsSignal.off
     * that was passed to on.
     */
    private lateinit var onAlertReport: (WeatherAlertReport?) -> Unit

    private val areaNameView: TextView
        get() = findViewById(R.id.area_name)

    private fun onAreaNameChange(value: String?) {
        areaNameView.text = value
    }

    override fun initHostContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.weather_alert_list_activity)

        // The cast throws if the extra is absent, so every caller must supply a locationId.
        val locationId = intent.getStringExtra("locationId") as String

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)
            .get(WeatherAlertsViewModel::class.java)

        title = viewModel.title

        // Seeds the text with the current value before observing later changes.
        areaNameView.text = viewModel.areaNameState.value
        viewModel.areaNameState.observe(::onAreaNameChange)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(
            AlertSpacingDecoration(DeviceUtils.dpToPx(0))
        )

        // Removed in onPreDestroy; reports arriving while the screen is being destroyed are dropped
        // here.
        onAlertReport = on@{ alertReport: WeatherAlertReport? ->
            if (destroyed) return@on

            // Runs before the null check, so a null report still binds provider info, passing a
            // null provider.
            AlertProviderBinder.bindProviderInfo(this, alertReport?.provider)

            if (alertReport == null) return@on

            // A fresh adapter replaces the old one on every report, so the list always reflects
            // only the latest report.
            recyclerView.adapter = AlertAdapter(alertReport, locationId)
        }
        viewModel.alertsSignal.on(onAlertReport)

        // Called last, after the alert listener is registered on the signal.
        viewModel.loadAlerts(locationId)
    }

    override fun onPreDestroy() {
        destroyed = true
        viewModel.areaNameState.removeObserver(::onAreaNameChange)
        viewModel.alertsSignal.off(onAlertReport)
    }

    class AlertAdapter(
        private val alertReport: WeatherAlertReport,
        private val locationId: String
    ) : RecyclerView.Adapter<AlertViewHolder>() {
        override fun getItemCount(): Int = alertReport.alerts.size

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlertViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            val view = inflater.inflate(R.layout.weather_alert_list_item, viewGroup, false)
            return AlertViewHolder(view!!)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, position: Int) {
            val itemView = holder.itemView
            // Rows are bound in the report's sortedAlerts order.
            val alert = alertReport.sortedAlerts[position]
            val item = WeatherAlertItem(alert)

            // Both branches set the listener because holders are recycled. Without the else
            // branch, a row without details could keep the click handler of an alert bound
            // earlier.
            if (item.hasDetails()) {
                holder.itemView.setOnClickListener { v ->

                    val intent = Intent(v.context, WeatherAlertActivity::class.java).apply {
                        putExtra("locationId", locationId)
                        putExtra("alertId", alert.id)
                    }

                    holder.itemView.context.startActivity(intent)
                }
            } else {
                holder.itemView.setOnClickListener(null)
            }

            AlertViewBinder.bind(itemView, item)

            val summaryView = itemView.findViewById<TextView>(R.id.summary)
            // Visibility is reset on every bind for the same recycling reason. The text is only
            // set when a summary exists.
            summaryView.visibility = if (alert.summary != null) View.VISIBLE else View.GONE
            if (alert.summary != null) summaryView.text = alert.summary
        }
    }

    class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Adds spacing below every item except the last one.
    class AlertSpacingDecoration(private val offset: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Without an adapter there is no item count, so no offset is added.
            val adapter = parent.adapter ?: return
            val count = adapter.itemCount
            val position = parent.getChildAdapterPosition(view)
            // For example, with count 3, positions 0 and 1 get the bottom offset and position 2
            // gets none. A position of -1 (RecyclerView.NO_POSITION) counts as last only when
            // count is 0.
            val isLastItem = position == count - 1
            if (isLastItem) return
            outRect.top = 0
            outRect.bottom = offset
        }
    }

    companion object
}
