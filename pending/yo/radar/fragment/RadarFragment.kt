package yo.radar.fragment

import android.content.res.Configuration
import android.view.View
import android.view.ViewTreeObserver
import yo.app.view.ads.AndroidBannerController
import yo.radar.view.TimeLineSeekBar

class RadarFragment : RadarFragmentBase() {

    private class WeatherCellsRefresher(val bar: TimeLineSeekBar, val radar: RadarFragment) : () -> Unit {
        override fun invoke() {
            // Refreshes the cell bar from the controller, then shows its placeholder.
            val absCellsBar = bar.getWeatherCellsBar()
            val weatherCellsController = radar.weatherCellsController
            weatherCellsController.updateCellBar(absCellsBar)
            absCellsBar.showPlaceholder()
        }
    }

    private class BannerLayoutListener(val view: View, val radar: RadarFragment) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val observer = view.viewTreeObserver
            // Removed first so the banner is built only once, on the first layout pass.
            observer.removeOnGlobalLayoutListener(this)
            val adUnitId = "ca-app-pub-0000000000000000/0000000000"
            val context = radar.requireContext()
            val bannerController = AndroidBannerController(adUnitId, context, view)
            // Orientation and pause state are copied once here; later changes are not pushed by
            // this listener.
            bannerController.isPortraitOrientation = (radar.orientation) == Configuration.ORIENTATION_PORTRAIT
            bannerController.isWindowStopped = radar.isPaused
            bannerController.start()
            // The fragment gets the controller only after start(), so until then it sees no banner
            // controller.
            radar.bannerController = bannerController
        }
    }
}
