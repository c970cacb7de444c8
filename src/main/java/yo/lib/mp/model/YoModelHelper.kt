/*
 * Provides helpers used by YoModel: the location of the remote config defaults XML, opening the
 * store rate page with a hard-coded fallback URL, and installing the shared OkHttp client.
 */
package yo.lib.mp.model

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import app.download.HttpClientHolder
import app.download.OkHttpUtil
import app.flags.ResourceLocator

import app.resources.XmlResourceLocator

import okhttp3.OkHttpClient

import app.core.ActivityProvider

import yo.lib.mp.model.mp.R

object YoModelHelper {
    /**
     * Built when the object is first initialized, so the context from ActivityProvider must be
     * available by then.
     */
    val remoteConfigDefaultsXmlLocator: ResourceLocator = XmlResourceLocator(
        ActivityProvider.getContext(),
        R.xml.remote_config_defaults
    )

    @JvmStatic
    fun openStoreRatePage(activity: Activity) {
        val url = StoreUtil.getProductRatePageUrl()
        val storeIntent = Intent(Intent.ACTION_VIEW)
        storeIntent.setData(Uri.parse(url))
        // If no activity handles the store URL, the fallback intent is tried; a second
        // ActivityNotFoundException from it is not caught here.
        try {
            activity.startActivity(storeIntent)
        } catch (e: ActivityNotFoundException) {
            val fallbackIntent = Intent(Intent.ACTION_VIEW)
            fallbackIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID&referrer=utm_source%3Dapp_free"))
            activity.startActivity(fallbackIntent)
        }
    }

    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpUtil.createClient(false).build();
    }

    /**
     * Replaces HttpClientHolder.client with a new client on every call; LoadTask calls this during
     * each load before the servers are configured.
     */
    fun initNetworking(): Unit {
        HttpClientHolder.client = buildOkHttpClient()
    }
}
