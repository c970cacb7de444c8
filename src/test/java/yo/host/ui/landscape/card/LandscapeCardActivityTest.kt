package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.core.ReadyCallback
import app.landscape.card.LandscapeCardFragment
import app.pritavan.LandscapeItem
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pritavan.LandscapeBundleFactory

@RunWith(RobolectricTestRunner::class)
class LandscapeCardActivityTest {

    @Test
    fun theCardOpensItsLandscapeWithTheOpenButton() {
        // The card is opened from the landscape organizer of the running app.
        Host.startupGate.whenReady(ReadyCallback {})
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val item = LandscapeItem("native", "com.yowindow.village")
        val args = LandscapeBundleFactory.createBundle("#home", false, item)
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.currentFragment is LandscapeCardFragment)
        fun find(view: View): View? = if (view is TextView && view.text.toString() == "Open") view
            else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) } else null
        val open = find(activity.window.decorView)!!
        open.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The organizer reads code 10 as "open this landscape", with the card's item.
        assertTrue(activity.isFinishing)
        assertEquals(10, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("item")!!.contains("\"landscapeId\":\"com.yowindow.village\""))
    }
}
