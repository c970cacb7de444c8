/*
 * Checks, under Robolectric, that each of the six widget providers names a usable provider
 * resource in the manifest. For each provider and configuration-activity pair, the test reads the
 * receiver's info with its meta-data and opens the XML resource named under the appwidget-provider
 * key. It then moves to the root tag and checks four things: the tag name, the configure activity,
 * a positive minimum width and a nonzero initial layout.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

@RunWith(RobolectricTestRunner::class)
class WidgetProviderInfoTest {

    @Test
    fun eachWidgetKindNamesItsProviderInfoInTheManifest() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val kinds = listOf(
            MiniWidgetProvider::class.java to MiniWidgetConfigurationActivity::class.java,
            NanoWidgetProvider::class.java to NanoWidgetConfigurationActivity::class.java,
            ForecastWidgetProvider::class.java to ForecastWidgetConfigurationActivity::class.java,
            InspectorWidgetProvider::class.java to InspectorWidgetConfigurationActivity::class.java,
            ClockWidgetProvider::class.java to ClockWidgetConfigurationActivity::class.java,
            ClockSmallWidgetProvider::class.java to ClockSmallWidgetConfigurationActivity::class.java,
        )
        // Namespace of the android: attributes that are read from the provider XML below.
        val android = "http://schemas.android.com/apk/res/android"
        for ((provider, configuration) in kinds) {
            // What a launcher reads: the receiver's provider info, its size, first layout and configuration screen.
            val receiver = context.packageManager.getReceiverInfo(ComponentName(context, provider), PackageManager.GET_META_DATA)
            // The meta-data bundle's getInt gives the XML resource id, or 0 if the key is absent,
            // in which case getXml throws instead of an assertion failing.
            val xml = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
            // Advances past the document start to the root element, so the attribute reads below
            // apply to it.
            while (xml.next() != XmlPullParser.START_TAG) continue
            assertEquals("appwidget-provider", xml.name)
            assertEquals(configuration.name, xml.getAttributeValue(android, "configure"))
            // minWidth is read as a resource reference, so a literal value gives 0 and
            // getDimension throws rather than failing the assertion; the provider's name labels
            // any failure.
            assertTrue(provider.name, context.resources.getDimension(xml.getAttributeResourceValue(android, "minWidth", 0)) > 0)
            assertTrue(provider.name, xml.getAttributeResourceValue(android, "initialLayout", 0) != 0)
        }
    }
}
