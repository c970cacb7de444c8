/*
 * An about page from the app assets is shown in a WebView, with a progress dialog that closes when
 * loading reaches 100. Script in the page reads texts from SupportMessages through a bridge
 * registered as javaApi. The same bridge can toggle debug mode, which also closes the activity.
 * onPreDestroy destroys the WebView.
 */
package yo.host.ui.options

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.resources2.StringIds
import app.core.Clock
import app.core.Log2
import app.activity.BaseHostActivity
import i18n.Strings
import screen.RootLayoutHelper
import app.settings.SupportMessages
import app.startup.Host
import app.image.Checks
import app.telemetry.CrashReporting
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import java.io.IOException
import java.io.InputStream

@SuppressLint("SetJavaScriptEnabled")
class AboutActivity : BaseHostActivity(Host.startupGate) {
    private var destroyed = false
    private val aboutInfo = SupportMessages()
    private lateinit var progressDialog: ProgressDialog


    /**
     * Initialize about content.
     */
    override fun initHostContent(bundle: Bundle?) {
        // If inflation fails with UnsatisfiedLinkError, the activity finishes without logging. Any
        // other exception is logged first. In both cases nothing after this point runs.
        try {
            setContentView(R.layout.about_activity)
        } catch (e: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            Log2.logException(e)
            finish()
            return
        }

        RootLayoutHelper.setup(this, findViewById(R.id.about_layout))
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        setTitle(Strings.localize("About"))

        val view = findViewById<WebView>(R.id.web_content)
        // When YoModel's device flag is true, the short Russian page is loaded; otherwise the full
        // page is.
        val assetPath = "about/" +
                if (YoModel?.isSberDevice == true) "about_ru_short.html" else "about.html"
        var stream: InputStream? = null
        try {
            stream = assets.open(assetPath)
        } catch (e: IOException) {
            CrashReporting.recordException(e)
        }
        val html = Checks.readStreamAsString(stream!!)

        // The chrome client writes to progressDialog, which is assigned below before loading
        // starts, so progress callbacks always find it set.
        view.setWebChromeClient(WebViewChromeClient())
        val jsBridge = JsBridge(applicationContext)

        view.getSettings().setJavaScriptEnabled(true)
        // Page script reaches JsBridge as javaApi, and only its methods marked JavascriptInterface
        // are callable.
        view.addJavascriptInterface(jsBridge, "javaApi")
        // setForceDarkAllowed exists only from API 29 (Q), hence the version check. The resource
        // boolean can still turn it off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && resources.getBoolean(StringIds.allowForceDark)
        ) {
            view.setForceDarkAllowed(true)
        }
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(Strings.localize("Please wait..."))
        progressDialog.progress = 0
        progressDialog.show()

        // The base URL places relative references inside the about asset folder, so they resolve
        // the same way for either page.
        view.loadDataWithBaseURL("file:///android_asset/about/about.html", html!!, "text/html", "utf-8", null)

    }

    override fun onPreDestroy() {
        destroyed = true
        val view = findViewById<WebView>(R.id.web_content)
        view.destroy()
    }

    private inner class WebViewChromeClient : WebChromeClient() {
        /**
         * Show progress.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressDialog!!.progress = newProgress
            if (newProgress == 100) {
                progressDialog!!.dismiss()
            }
            super.onProgressChanged(view, newProgress)
        }
    } // WebViewChromeClient

    inner class JsBridge(context: Context) {

        @JavascriptInterface
        fun getBuildVersion(): String {
            return aboutInfo.footerWithClientId
        }

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return aboutInfo.signature
        }

        @JavascriptInterface
        fun getForPdaString(): String {
            return aboutInfo.forumLink
        }

        @JavascriptInterface
        fun getFacebookString(): String {
            return aboutInfo.facebookLink
        }

        @JavascriptInterface
        fun enableDebug() {
            // JavascriptInterface calls arrive on a WebView background thread, so the debug toggle
            // is posted to the main thread.
            Clock.mainThreadInstance.post {
                DebugOptions.isDebugMode = !DebugOptions.isDebugMode
            }
            finish()
        }
    }
}
