package app.ads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.AdProvider
import app.base2.LandscapeIntents
import i18n.Strings
import app.resources2.ViewIds
import v4.Logger
import yo.lib.mp.model.YoModel

class NativeBannerController(private val option: Boolean) {
    var debugEnabled = false
    var currentId: String = ""

    /** The screen the banners are shown on, named in the ad requests. */
    var placement: String = ""

    /** Test ads are asked for instead of live ones. */
    var testMode = false
    private var stopped = false

    private val ads = HashMap<String, Any>()

    private val views = HashMap<String, View>()

    private val pendingAds = HashMap<String, Any>()

    /**
     * Does nothing when canUnlockForPeople, matching the "Advertising" label in updateNoAdsText.
     */
    private val noAdsClickListener = View.OnClickListener {
        log("onNoAdsClick")
        if (YoModel.licenseManager.canUnlockForPeople) {
            return@OnClickListener
        }
        val intent = LandscapeIntents.fullVersionOfferIntent(it.context, 0, false, false)
        it.context.startActivity(intent)
    }

    /**
     * The first bind of an id starts a request; a rebind with a stored ad renders it instead.
     */
    fun bindView(id: String, view: View) {
        log("bindView: $id, $view")
        views[id] = view
        if (!ads.containsKey(id)) {
            start(id)
        } else {
            renderAd(id)
        }
    }

    /** Stops the running ad requests while the screen is away; a later bind starts them again. */
    fun pause() {
        stopAll()
    }

    fun dispose() {
        log("dispose")
        // Must run before views.clear(), since stopAll() walks the bound views.
        stopAll()
        views.clear()
        pendingAds.clear()
        ads.clear()
    }

    fun start(id: String) {
        log("start: $id")
        stopped = false
        updateViews(id)
        // Views are updated before this check, so the no-ads state shows even when ads cannot be
        // requested.
        if (!YoModel.ad.canRequestAds) {
            return
        }

        // without an advertising instance no ad is requested
        getAdvertising() ?: return
    }

    fun stop(id: String) {
        log("stop: $id")
        ads[id] // no ad SDK: ads is never filled, so there is no ad to release or render
        updateViews(id)
        this.stopped = true
    }

    fun stopAll() {
        // Loops over a copy of the bound ids.
        val keys = ArrayList(views.keys)
        log("stopAll: ${keys.size}")
        for (id in keys) {
            stop(id)
        }
        // Set even when no views are bound.
        this.stopped = true
    }

    private fun getAdvertising(): AdProvider? {
        AdvertisingProvider.getAdvertising()
        return null
    }

    private fun log(message: String) {
        if (this.debugEnabled) {
            Logger.log("NativeBannerViewController($currentId)", message)
        }
    }

    private fun renderAd(id: String) {
        log("renderAd: $id")
        // Rendering needs a bound view and throws otherwise.
        val view = views[id] ?: throw IllegalStateException("Required value was null.")
        val container: ViewGroup = view.findViewById(ViewIds.view02)
        ads[id] // no ad SDK: ads is never filled, so there is no ad to release or render
        updateViews(id)
    }

    /**
     * Unbound ids are ignored. With an ad, the placeholder shows and the no-ads text hides;
     * without one, the reverse.
     */
    private fun updateViews(id: String) {
        val ad = ads[id]
        val show = ad != null
        val view = views[id] ?: return
        log("update: $id")
        var adsTextContainer = view.findViewById<ViewGroup>(ViewIds.view28)
        adsTextContainer.setVisibility(if (show) View.GONE else View.VISIBLE)
        adsTextContainer.setOnClickListener(noAdsClickListener)
        if (!show) {
            updateNoAdsText(id)
        }
        val adsPlaceholderContainer = view.findViewById<ViewGroup>(ViewIds.view02);
        adsPlaceholderContainer.visibility = if(show) View.VISIBLE else View.GONE
    }

    private fun updateNoAdsText(id: String) {
        val noAdsText = views.get(id)?.findViewById<View>(ViewIds.view28)?.findViewById<TextView>(ViewIds.view30) ?: return
        noAdsText.text = Strings.localize("Remove ads")
        if (YoModel.licenseManager.canUnlockForPeople) {
            noAdsText.text = Strings.localize("Advertising")
        }
    }

    companion object
}
