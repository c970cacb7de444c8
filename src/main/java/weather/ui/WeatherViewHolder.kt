/*
 * Shows one WeatherItem in a row whose first child is a WeatherTypeView. bind sets the icon, text,
 * click handler and highlight.
 */
package weather.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.weather.ui.mp.view.WeatherTypeView

class WeatherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var clickListener: ((WeatherItem) -> Unit)? = null
    /**
     * Looked up on every access and throws when itemView is not a ViewGroup or its first child is
     * not a WeatherTypeView.
     */
    private val weatherTypeView: WeatherTypeView
        get() {
            val itemView = this.itemView
            check(itemView is ViewGroup)
            return itemView.getChildAt(0) as WeatherTypeView
        }

    fun bind(item: WeatherItem) {
        weatherTypeView.iconResId = item.iconResId
        weatherTypeView.text = item.description
        // The listener is read at click time, so a null listener makes the click do nothing.
        itemView.setOnClickListener { clickListener?.invoke(item) }

        weatherTypeView.setHighLighted(item.selected)
        // The highlight icon replaces the normal icon only for selected items that have one.
        if (item.selected && item.highlightIconResId != -1) {
            weatherTypeView.iconResId = item.highlightIconResId
        }
    }
}
