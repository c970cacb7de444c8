/*
 * Shows the report dialog's weather types as rows whose first child is a WeatherTypeView; binding
 * copies each item's icon, label and selection into that view, and a click hands the bound item to
 * onItemClick.
 */
package reportweather

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.layouts.LayoutIds
import views.ViewUtils
import yo.weather.ui.mp.view.WeatherTypeView

/**
 * Shows the weather types of the report dialog, one WeatherTypeView each; a click on an item goes
 * to onItemClick.
 */
class ReportWeatherAdapter(private val items: List<ReportWeatherItem>) :
    RecyclerView.Adapter<ReportWeatherAdapter.ItemHolder>() {

    var onItemClick: ((ReportWeatherItem) -> Unit)? = null

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Read anew on each access: the row layout must keep the WeatherTypeView as child 0, or
         * the cast throws.
         */
        val weatherTypeView: WeatherTypeView
            get() = (itemView as ViewGroup).getChildAt(0) as WeatherTypeView
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(ViewUtils.layoutInflater(parent).inflate(LayoutIds.weatherItem, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        val view = holder.weatherTypeView
        view.iconResId = item.icon
        view.text = item.label
        view.setHighLighted(item.selected)
        // The click reads onItemClick when it happens, so a handler set after binding still works;
        // while it is null, clicks do nothing.
        holder.itemView.setOnClickListener { onItemClick?.invoke(item) }
    }
}
