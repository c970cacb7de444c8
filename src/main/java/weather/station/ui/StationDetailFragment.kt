/*
 * A card fragment that shows a station's temperature and weather icon from the activity-scoped
 * StationsMapViewModel, so the state is shared with the activity's other fragments. It observes
 * the detail state from view creation until view destruction. It requests details on start and
 * cancels the request on stop. Each state hides the title and icon, and shows them again only when
 * the data is a ProviderInfo.
 */
package weather.station.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import yo.app.R
import app.activity.BaseCardFragment
import app.stations.ProviderInfo
import app.stations.StationsMapViewModel
import app.widget2.WidgetIconHelper
import di.StationsState
import views.ViewUtils
import v4.Logger

class StationDetailFragment : BaseCardFragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: StationsMapViewModel
    /**
     * A null state throws here.
     */
    private val weatherObserver: (StationsState?) -> Unit = { state -> bindState(checkNotNull(state)) }
    private val loadingView: View
        get() = rootView.findViewById(R.id.progress)
    private val titleView: TextView
        get() = rootView.findViewById(R.id.title)
    private val iconView: ImageView
        get() = rootView.findViewById(R.id.weatherIcon)

    private fun bindState(state: StationsState) {
        ViewUtils.setVisible(loadingView, state.loading)
        // These are hidden first, so a state without ProviderInfo leaves them hidden.
        ViewUtils.setVisible(titleView, false)
        ViewUtils.setVisible(iconView, false)

        val info = state.data as? ProviderInfo
        if (info != null) {
            showWeatherInfo(info)
        }
    }

    private fun showWeatherInfo(info: ProviderInfo) {
        val hasText = !info.temperature.isNullOrEmpty()
        // The title shows only when a temperature string is present.
        ViewUtils.setVisible(titleView, hasText)
        if (hasText) {
            titleView.text = info.temperature
        }
        ViewUtils.setVisible(iconView, true)

        val iconIndex = info.icon
        // The resource id is the helper's base id plus the icon index; e.g. index 3 gives base +
        // 3.
        val iconResId = WidgetIconHelper.getIconResId() + iconIndex
        iconView.setImageResource(iconResId)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Logger.info(TAG, "doCreateView")
        rootView = inflater.inflate(R.layout.weather_mini_today, container, false) as ViewGroup

        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(StationsMapViewModel::class.java)
        viewModel.detailState.observe(weatherObserver)
        return rootView
    }

    override fun onDestroyView() {
        Logger.info(TAG, "onDestroyView")
        viewModel.detailState.removeObserver(weatherObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.requestDetails()
    }

    override fun onStop() {
        viewModel.cancelWeatherRequest()
        super.onStop()
    }

    companion object {
        const val TAG: String = "StationWeatherFragment"
    }
}
