/*
 * Opens the About activity, waits for the host to load and checks the page passed to the WebView
 * through loadDataWithBaseURL, which must call javaApi.getBuildVersion(). The bridge registered
 * under javaApi is then called directly rather than through the page's script, and its version
 * must start with 1345.
 */
package yo.host.ui.options

import android.os.Looper
import android.webkit.WebView
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.idleUntil
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutLoadsItsPageWhichReadsTheVersionFromTheApp() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("About", activity.title)
        val web = shadowOf(activity.findViewById<WebView>(R.id.web_content))
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("javaApi.getBuildVersion()"))
        // The page's script asks the bridge for the version; the manifest's versionName is 1345.
        val bridge = web.getJavascriptInterface("javaApi") as AboutActivity.JsBridge
        assertTrue(bridge.getBuildVersion().startsWith("1345"))
    }
}
