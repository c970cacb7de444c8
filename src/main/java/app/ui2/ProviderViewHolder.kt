/*
 * Binds a provider row on top of the base title and description. It shows the station's
 * temperature and weather icon when available, reflects the item's checked state in the radio
 * button, and reports taps on the row or the radio button as the holder's layout position. Taps go
 * to the listener given to `setOnItemClickListener`.
 */
package app.ui2

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import text.StringUtils
import app.stations.ListItemBase
import app.telemetry.CrashReporting
import app.widget2.WidgetIconHelper
import views.ViewUtils
import yo.app.R

class ProviderViewHolder(itemView: View) : BaseProviderViewHolder(itemView) {
    /**
     * Stays null until a listener is set, and taps do nothing while it is null.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClick = listener
    }

    override fun bindItem(position: Int, item: ListItemBase) {
        super.bindItem(position, item)
        val station = item.info
        // True only when a station is attached and its temperature is neither null nor blank.
        val hasName = station?.temperature?.let { !StringUtils.isBlank(it) } ?: false
        // The container is shown only while no station is attached
        ViewUtils.setVisible(containerView, station == null)
        ViewUtils.setVisible(nameView, hasName)
        ViewUtils.setVisible(iconView, hasName)
        if (hasName && station != null) {
            ViewUtils.setVisible(nameView, hasName)
            nameView.text = station.temperature ?: ""
            val iconResId = WidgetIconHelper.getIconResId()
            // The drawable id is the base id plus `station.icon`, so it relies on the icon
            // resources having consecutive ids.
            iconView.setImageResource(iconResId + station.icon)
        }
        // The listeners are replaced on every bind so that a recycled view's closures refer to the
        // item currently shown.
        radioButton.setOnClickListener {
            onRadioClicked(this, item, it)
        }
        radioButton.setChecked(item.isChecked)
        itemView.setOnClickListener {
            onRowClicked(this, it)
        }
    }

    private fun onRadioClicked(holder: ProviderViewHolder, item: ListItemBase, view: View) {
        // -1 means the holder has no layout position. A radio tap in that state is sent to crash
        // reporting with the item's text and then dropped.
        if (holder.layoutPosition == -1) {
            CrashReporting.putValue("providerListItem", item.toString())
            CrashReporting.reportException(RuntimeException("Invalid position index"))
            return
        }
        holder.onItemClick?.invoke(holder.layoutPosition)
    }

    private fun onRowClicked(holder: ProviderViewHolder, view: View) {
        // A position of -1 means the holder is no longer laid out; the click is ignored.
        if (holder.layoutPosition == -1) {
            return
        }
        holder.onItemClick?.invoke(holder.layoutPosition)
    }

    private val containerView: View
        get() = itemView.findViewById(R.id.container)

    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.radio_button)

    private val nameView: TextView
        get() = itemView.findViewById(R.id.provider_name)

    private val iconView: ImageView
        get() = itemView.findViewById(R.id.icon)
}
