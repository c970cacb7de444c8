/*
 * Binds a fixed list of WeatherItems to RecyclerView rows, one WeatherViewHolder per row. Click
 * handling is passed from the adapter to each holder.
 */
package weather.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.layouts.LayoutIds
import views.ViewUtils

class WeatherItemAdapter(private val items: List<WeatherItem>) :
        RecyclerView.Adapter<WeatherViewHolder>() {

    /**
     * Each holder copies this value when it is created, so a later assignment reaches only holders
     * created afterwards.
     */
    var itemClickListener: ((WeatherItem) -> Unit)? = null
    fun bindItem(holder: WeatherViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherViewHolder =
            WeatherViewHolder(
                            ViewUtils.layoutInflater(parent)
                                    .inflate(LayoutIds.weatherItem, parent, false)
                    )
                    .apply { clickListener = itemClickListener }

    override fun onBindViewHolder(holder: WeatherViewHolder, position: Int) {
        bindItem(holder, position)
    }
}
