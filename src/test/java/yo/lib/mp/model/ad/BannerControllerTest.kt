package yo.lib.mp.model.ad

import android.content.Context
import android.os.Looper
import ads.AdLoadCallback
import ads.AdLoader
import ads.AdProvider
import ads.NativeAdLoadListener
import app.ads.events.AdListener
import app.startup.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.ad.BitmapCache
import rs.lib.mp.ad.JsonErrorMapper
import v4.AppContext
import yo.activity.idleUntil
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class BannerControllerTest {

    /** An ad network that has no banner to give: every load fails at once. */
    private class NoAdBanner : BannerController(AppContext.instance) {
        var loads = 0

        fun loadFails() {
            isLoading = true
            adFailedToLoad()
        }

        override fun doLoadBanner() {
            loads++
            loadFails()
        }

        override fun doUpdateBannerContainerHeight(value: Int) {}
        override fun doDeleteBanner() {}
        override fun doGetBanner(): JsonErrorMapper = object : JsonErrorMapper {}
        override fun doGetWindowWidth(): Int = 1080
        override fun doPause() {}
        override fun doResume() {}
        override fun doUpdateBanner() {}
        override fun doUpdateStub(title: String?, price: String?) {}
        override fun doStubVisibleChange(visible: Boolean) {}
    }

    @Test
    fun aFailedBannerIsRetriedOnlyWhileItsWindowRunsAndNotAfterItsDisposal() {
        Host.startLoading(null)
        idleUntil { Host.isHostLoaded() }
        // An ad network is set up (the banner's provider queue takes it, and the Russian one).
        val network = object : AdProvider {
            override fun getId() = "test"
            override fun createAdLoader(context: Context, unitId: String, listener: AdListener, closure: NativeAdLoadListener): AdLoader = error("no native ads")
            override fun createRewardedAdLoader(unitId: String, callback: AdLoadCallback) {}
            override fun createInterstitialDelegate(unitId: String): BitmapCache = error("no interstitials")
        }
        YoAdvertisingAccess.setAdvertising(network)
        YoModel.ad.myTargetAdvertising = network
        val banner = NoAdBanner()
        banner.start()
        banner.isWindowStopped = false
        val wait = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }

        // The first load fails: it is retried after 1 s (and fails again; the next retry waits 2 s).
        banner.loadFails()
        wait(1500)
        val first = banner.loads
        // The window pauses for 10 s: no retry runs meanwhile.
        banner.isWindowPaused = true
        wait(10_000)
        val whilePaused = banner.loads
        // The window resumes: the retries go on, the next one after 5 s.
        banner.isWindowPaused = false
        wait(6000)
        val afterResume = banner.loads
        // The window closes: the banner is disposed, and no retry runs any more.
        banner.dispose()
        wait(60_000)
        val afterDisposal = banner.loads

        assertEquals(listOf(1, 1, 2, 2), listOf(first, whilePaused, afterResume, afterDisposal))
    }
}
