/*
 * Runs an ad banner's life cycle and leaves the platform work to subclasses through the abstract
 * do* hooks. start() picks the starting provider, subscribes to screen on/off events and calls
 * updateBanner, updateStub and updatePause. updatePause then moves between pause() and resume(),
 * which detach or attach the license, remote config and location listeners and pause or unpause
 * the retry repeater. Subclasses report each load result through adLoaded or adFailedToLoad, which
 * rotate through the provider queue and schedule retries. dispose() blocks late callbacks, stops
 * retries and deletes the banner, and updateBanner must run on the main thread.
 */
package yo.lib.mp.model.ad

import v4.AppContext as AvenueSpot
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.core.AutoRepeater as Repeater
import i18n.Strings
import ads.AdProvider as CycleController
import rs.lib.mp.ad.IConsentController
import rs.lib.mp.ad.JsonErrorMapper
import gl.particles.Vector2
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import app.flags.ScreenManager as GrandpaController
import app.telemetry.CrashReporting
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

abstract class BannerController(private val mpContext: AvenueSpot) {
    val onAdClicked = EventDispatcher2()

    /**
     * Unlike the other setters this one does not check isRunning, so a change still drives
     * updatePause before start() or after dispose().
     */
    var isWindowPaused = false
        set(value) {
            if(field == value) return
            field = value
            this.updatePause()
        }

    /**
     * A change only refreshes the banner while running; before start() it only affects isVisible.
     */
    var isVisibleExtra = true
    set(value) {
        if(field == value) return
        field = value
        if(!this.isRunning) return
        this.updateBanner()
    }
    protected var isRunning = false
    /**
     * Starts true, so the first updatePause that finds every pause condition false calls resume().
     * Because isWindowStopped also starts true, start() leaves the banner paused until the host
     * clears it.
     */
    var isPaused = true
    private var isStubVisible = false

    protected var isLoaded = false
    protected var isLoading = false
    protected var isLastRequestFailed = false

    protected var isDisposing = false

    var isWindowStopped = true
    set(value) {
        if (field == value) return
        field = value
        if(!this.isRunning) return
        this.updatePause()
    }

    /**
     * While paused, an orientation change only marks a reload as pending. While active, the banner
     * and stub are rebuilt at once, with isOrientationChanging set for just that span.
     */
    var isPortraitOrientation = true
    set(value) {
        if (field == value) return
        field = value
        if(!this.isRunning) return
        if (this.isPaused) {
            this.isReloadPending = true
        } else {
            this.isOrientationChanging = true
            this.updateBanner()
            this.updateStub()
            this.isOrientationChanging = false
        }
    }

    private var isOrientationChanging = false
    var canOpenWindow = true

    protected var isReloadPending = false

    private var isPortraitOnly = false
    /**
     * Filled in init. currentAdProvider indexes it directly, so the queue must be non-empty
     * whenever a provider is needed.
     */
    var adProviderQueue: Array<CycleController> = arrayOf()

    /**
     * Index of the current ad provider
     */
    var currentAdProviderIndex = 0

    /**
     * Index of the ad provider the current load cycle started with
     */
    var startAdProviderIndex = 0

    val currentAdProvider: CycleController
        get() = this.adProviderQueue[this.currentAdProviderIndex]

    init {
        this.adProviderQueue = YoModel.ad.composeAdProviderQueue()
    }

    /**
     * For example, with hide_landscape_banner true (read into isPortraitOnly by updateBanner) and
     * a landscape orientation, this is false even when ads are enabled.
     */
    val isVisible: Boolean
        get() = this.isVisibleExtra && this.areAdsEnabled && (!this.isPortraitOnly || this.isPortraitOrientation)
        /**
         * Each tick starts a load unless one is already in progress. Retries wait through the
         * escalating interval list; pause() pauses the repeater and dispose() disposes it.
         */
        private val loadRepeater: Repeater = Repeater {
                if (!this.isLoading) {
                    this.loadBanner()
                }
            }.apply {
                setIntervals(intArrayOf(1, 2, 5, 10, 20, 40, 60, 120, 300, 1200))
            }

    /**
     * Only real changes reach the subclass hook. updateBanner also passes this height to the
     * current provider's updateSize.
     */
    protected var bannerContainerHeight = 0
        set(value) {
            if (field == value) return
            field = value
            doUpdateBannerContainerHeight(value)
        }

    protected var bannerSize: Vector2? = null
        set(value) {
            if (field == value) return
            field = value
        }

    protected abstract fun doUpdateBannerContainerHeight(value: Int)
    protected abstract fun doDeleteBanner()
    protected abstract fun doGetBanner(): JsonErrorMapper
    protected abstract fun doGetWindowWidth(): Int
    protected abstract fun doLoadBanner()
    protected abstract fun doPause()
    protected abstract fun doResume()
    protected abstract fun doUpdateBanner()
    protected abstract fun doUpdateStub(title: String?, price: String?)

    protected abstract fun doStubVisibleChange(visible: Boolean)

    /**
     * Clears the load flags before the hook runs, so the subclass sees an unloaded state while
     * deleting.
     */
    private fun deleteBanner() {
        this.isLoading = false
        this.isLoaded = false
        this.doDeleteBanner()
    }

    private fun loadBanner() {
        this.doLoadBanner()
    }

    private fun onConsentGiven(consentController: IConsentController) {
        this.reloadBanner()
    }

    private fun onScreenOff() {
        this.updatePause()
    }

    private fun onScreenOn() {
        this.updatePause()
    }

    /**
     * While paused the stub is shown in place of the banner, and model listeners are removed so
     * license, config or location changes don't refresh it.
     */
    private fun pause() {
        Log2.log(DebugFlags.isLogEnabled, "BannerController.pause()")
        this.doPause()
        this.loadRepeater.setPaused(true)
        this.doGetBanner()
        this.setStubVisible(true)
        YoModel.licenseManager.onChange.remove(this.onLicenseChange)
        YoModel.remoteConfig.onChange.remove(this.onRemoteConfigChange)
        YoModel.locationManager.onChange.removeListener(this.onLocationManagerChange)
    }

    private fun reloadBanner() {
        this.doGetBanner()
        this.loadBanner()
    }

    /**
     * Listeners are attached before the banner is refreshed, and the stub stays visible only if no
     * banner has loaded yet.
     */
    private fun resume() {
        Log2.log(DebugFlags.isLogEnabled, "BannerController.resume()")
        YoModel.locationManager.onChange.addListener(this.onLocationManagerChange)
        YoModel.licenseManager.onChange.add(this.onLicenseChange)
        YoModel.remoteConfig.onChange.add(this.onRemoteConfigChange)
        this.doGetBanner()
        this.setStubVisible(!this.isLoaded)
        this.doResume()
        this.loadRepeater.setPaused(false)
        this.updateBanner()
    }

    /**
     * The subclass is told only about real changes in stub visibility.
     */
    private fun setStubVisible(isStubVisible: Boolean) {
        if (this.isStubVisible == isStubVisible) return
        this.isStubVisible = isStubVisible
        this.doStubVisibleChange(isStubVisible)
    }

    /**
     * The banner counts as paused if the window is paused, the window is stopped or the screen is
     * off. Only a change in that result calls pause() or resume().
     */
    private fun updatePause() {
        val value = this.isWindowPaused || this.isWindowStopped || !GrandpaController.isScreenOn()
        if (this.isPaused == value) return
        this.isPaused = value
        if (value) {
            this.pause()
        } else {
            this.resume()
        }
    }

    /**
     * In sale mode, for a user who has not tried the introductory subscription, a 30 percent
     * discount gives the title "Get Full Version" and the price "Sale! 30% off". If
     * canUnlockForPeople is set, the title becomes "Advertising", but the price is kept.
     */
    private fun updateStub() {
        var title = Strings.get("Remove ads")
        var price = ""
        val discount = YoModel.licenseManager.getDiscountPercent()
        if (YoModel.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            price = Strings.format("Sale! {0}% off", "" + discount)
            title = Strings.get("Get Full Version")
        }
        this.doUpdateStub(if (YoModel.licenseManager.canUnlockForPeople) Strings.get("Advertising") else title, price)
    }

    private val onLicenseChange = { ->
        this.updateBanner()
        Unit
    }

    private val onRemoteConfigChange = { ->
        this.updateBanner()
        Unit
    }

    /**
     * A location change matters only while a load is in progress. It then marks a reload as
     * pending and refreshes the banner.
     */
    private val onLocationManagerChange = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            if (!this@BannerController.isLoading) {
                return
            }
            this@BannerController.isReloadPending = true
            this@BannerController.updateBanner()
        }
    }

    /**
     * Tries the providers round-robin from the one the cycle started with. With 3 providers and a
     * start index of 1, failures move to 2 (reload), then wrap to 0 (reload), then reach 1 again.
     * That last step matches the start index, so the cycle ends and the repeater schedules the
     * next try.
     */
    protected fun adFailedToLoad() {
        if (this.isDisposing) return
        this.isLoaded = false
        this.isLoading = false
        this.setStubVisible(true)
        this.isLastRequestFailed = true
        this.currentAdProviderIndex++
        if (this.currentAdProviderIndex > this.adProviderQueue.size - 1) {
            this.currentAdProviderIndex = 0
        }
        if (this.currentAdProviderIndex != this.startAdProviderIndex) {
            this.reloadBanner()
            return
        }
        this.loadRepeater.scheduleNextRetry()
    }

    /**
     * Saves the provider's id so the next start() begins with it.
     */
    protected fun adLoaded() {
        if (this.isDisposing) return
        this.isLoaded = true
        this.isLoading = false
        this.loadRepeater.scheduleNextRetry()
        GeneralSettings.lastGoodBannerProviderId = this.currentAdProvider.id
    }

    fun dispose() {
        // Set before the early return, so late adLoaded/adFailedToLoad callbacks are ignored and
        // no retry loads the banner again, even if start() was never called.
        this.isDisposing = true
        this.loadRepeater.dispose()
        if (!this.isRunning) return
        this.isRunning = false
        YoModel.ad.consentController
        val screenController = GrandpaController
        screenController.onScreenStart.remove(::onScreenOn)
        screenController.onScreenStop.remove(::onScreenOff)
        // A loaded banner is deleted as well as one still loading.
        this.deleteBanner()
        this.isWindowPaused = true
    }

    /**
     * A zero window width is reported as an exception but is still passed to the provider.
     */
    protected val adaptiveBannerSize: Vector2
        get() {
            if (this.doGetWindowWidth() == 0) {
                CrashReporting.instance.reportException(
                    IllegalStateException("windowWidth is 0"),
                )
            }
            return this.currentAdProvider.getAdaptiveBannerSize(this.doGetWindowWidth())
        }

    protected val areAdsEnabled: Boolean
        get() = (YoModel.licenseManager.isFree()
                && YoModel.isAdsAvailable
                && !YoModel.licenseManager.isNoAdsPurchased()
                && !YoModel.licenseManager.isTrial())

    /**
     * If the saved provider list differs from the current queue, the remembered good provider is
     * cleared. For example, "a,b" becoming "a,b,c" leaves both indexes at 0. indexOfLast picks the
     * later entry when ids repeat.
     */
    fun start() {
        this.isRunning = true
        val providerIds = this.adProviderQueue.joinToString(",") { it.id }
        if (GeneralSettings.lastBannerProviders != providerIds) {
            GeneralSettings.lastBannerProviders = providerIds
            GeneralSettings.lastGoodBannerProviderId = null
        }
        val lastGoodProviderId = GeneralSettings.lastGoodBannerProviderId
        val lastGoodIndex = this.adProviderQueue.indexOfLast { it.id == lastGoodProviderId }
        if (lastGoodIndex != -1) {
            this.startAdProviderIndex = lastGoodIndex
            this.currentAdProviderIndex = lastGoodIndex
        }
        YoModel.ad.consentController
        val screenController = GrandpaController
        screenController.onScreenStart.add(::onScreenOn)
        screenController.onScreenStop.add(::onScreenOff)
        this.updateBanner()
        this.updateStub()
        // Runs last, so the listeners resume() attaches are added after the banner and stub are
        // set up.
        this.updatePause()
    }

    /**
     * Reads the portrait-only flag from remote config on every call, so isVisible follows the
     * latest config value.
     */
    fun updateBanner() {
        Clock.mainThreadInstance().assertThread()
        this.isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner")
        this.doUpdateBanner()
        this.currentAdProvider.updateSize(this.doGetWindowWidth(), this.bannerContainerHeight)
    }

    companion object {
        const val BANNER_ID = 1
        const val TRACE = false
    }
}
