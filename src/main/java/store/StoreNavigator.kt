/*
 * Routes "unlock" and upgrade actions to the right screen according to the license manager.
 * Without subscription power, it opens the unlimited version's store page through a view intent.
 * With it, it opens the in-app full version offer. When no activity handles a store intent, the
 * code falls back to a fixed store page. openStore also reports the exception, and launchUrl shows
 * a toast if the fallback fails as well.
 */
package store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import app.base2.LandscapeIntents
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreNavigator {
    /**
     * Returns the appropriate intent to launch for "unlock" action.
     */
    @JvmStatic
    fun storeIntent(context: Context, groupType: Int): Intent {
        // The license flag alone decides between the store page and the subscription offer.
        return if (!YoModel.licenseManager.isSubscriptionPowered) {
            unlimitedStoreIntent()
        } else {
            subscriptionIntent(context, groupType)
        }
    }

    // Open unlimited version in the store page intent.
    private fun unlimitedStoreIntent(): Intent {
        return viewIntent(StoreUtil.getUnlimitedStorePageUrl())
    }

    private fun viewIntent(url: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            // FLAG_ACTIVITY_NEW_TASK lets this intent start from a plain Context, as launchUrl
            // does.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            data = Uri.parse(url)
        }
    }

    @JvmStatic
    fun openStore(activity: Activity, groupType: Int, @Suppress("SameParameterValue") requestCode: Int) {
        // The intent may be a store page or the subscription offer. Only the fallback uses
        // startActivityForResult with requestCode, and a failure of that fallback is not caught
        // here.
        val intent = storeIntent(activity, groupType)
        try {
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            CrashReporting.instance.reportException(ex)
            val playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"
            val intentToPlayStore = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse(playStoreUrl)
            }
            activity.startActivityForResult(intentToPlayStore, requestCode)
        }
    }

    @JvmStatic
    fun openUpgrade(context: Context, withAnimation: Boolean) {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            // Offer 0 is used here, and only AndroidRuntimeException is caught and reported.
            val intent = LandscapeIntents.fullVersionOfferIntent(context, 0, true, withAnimation)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                CrashReporting.instance.reportException(e)
            }
        } else {
            // Without subscription power, this goes through launchUrl and its two-step fallback.
            openUnlimitedStore(context)
        }
    }

    @JvmStatic
    fun openPlayStore(context: Context) {
        val url = "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"
        launchUrl(context, url)
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        val url = StoreUtil.getUnlimitedStorePageUrl()
        launchUrl(context, url)
    }

    private fun launchUrl(context: Context, url: String) {
        val intent = viewIntent(url)
        try {
            // The requested URL is tried first, then the fixed store page, and a toast is shown
            // only when both fail.
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            val playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"
            val intentToPlayMarket = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse(playStoreUrl)
            }
            try {
                context.startActivity(intentToPlayMarket)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        // The event is logged after every attempt, whether or not any activity started.
        // openPlayStore logs it too.
        Analytics.instance.logEvent("click_open_unlimited_in_store", null)
    }

    /**
     * The offer value is passed straight through, with both flags false, unlike the call in
     * openUpgrade.
     */
    fun subscriptionIntent(context: Context, offer: Int): Intent {
        return LandscapeIntents.fullVersionOfferIntent(context, offer, false, false)
    }

}
