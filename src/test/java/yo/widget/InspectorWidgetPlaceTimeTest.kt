/*
 * Configures a new inspector widget for Innsbruck and waits until its preview's sunrise lies
 * within 5 minutes of a sunrise computed here. The expected time comes from approximate
 * solar-position formulas for today's date at Innsbruck's coordinates. It is then shifted by the
 * zone's current UTC offset.
 */
package yo.widget

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.activity.configureNewWidget
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.pickWidgetPlace
import yo.activity.setValidatedNetwork
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider

@RunWith(RobolectricTestRunner::class)
class InspectorWidgetPlaceTimeTest : WithLocalServer() {
    @Test
    fun innsbrucksWeatherFromTheServerGivesItsSunriseInTodaysLocalTime() {
        setValidatedNetwork(ApplicationProvider.getApplicationContext<Context>())
        val screen = configureNewWidget(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout, InspectorWidgetConfigurationActivity::class.java).second
        // Innsbruck's built-in record has summer time's offset (2:00); its weather's digest brings the server's record of today's.
        pickWidgetPlace(screen, "gn:2775220")
        // Today's sunrise there (47.26 N, 11.39 E; the sun's centre 0.833° below the horizon), in minutes of the local day.
        val offset = ZoneId.of("Europe/Vienna").rules.getOffset(Instant.now())
        // The fraction of the year in radians: 0 on 1 January, nearly 2π by the year's end.
        val g = 2 * PI / 365 * (LocalDate.now(offset).dayOfYear - 1)
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val equationOfTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) - 0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val lat = Math.toRadians(47.26)
        val hourAngle = Math.toDegrees(acos(cos(Math.toRadians(90.833)) / (cos(lat) * cos(decl)) - tan(lat) * tan(decl)))
        // 720 minutes is solar noon at longitude 0, and each degree of longitude east or of hour
        // angle takes off 4 minutes. So 11.39° alone moves sunrise about 45.6 minutes earlier,
        // while a 7200-second offset adds 120 minutes.
        val expected = 720 - 4 * (11.39 + hourAngle) - equationOfTime + offset.totalSeconds / 60
        // The preview's "Sunrise h:mm am".
        val shown = { (findView(screen.findViewById<View>(R.id.preview_holder)) { it.id == R.id.sunrise } as TextView?)?.text.toString() }
        // The first h:mm in the text becomes minutes, so 6:05 gives 365. With no match, -999 keeps
        // the wait going.
        val minutes = { Regex("(\\d+):(\\d\\d)").find(shown())?.destructured?.let { (h, m) -> h.toInt() * 60 + m.toInt() } ?: -999 }
        idleUntil { abs(minutes() - expected) <= 5 }
        // On failure, the message shows the widget's text next to the expected time as h:mm.
        assertTrue("${shown()} for %d:%02d".format(expected.toInt() / 60, expected.toInt() % 60), abs(minutes() - expected) <= 5)
    }
}
