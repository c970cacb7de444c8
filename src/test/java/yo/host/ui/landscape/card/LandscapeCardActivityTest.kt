package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.android.BundleMapper
import app.core.ReadyCallback
import app.landscape.card.LandscapeCardFragment
import app.pritavan.LandscapeItem
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pritavan.LandscapeBundleFactory
import yo.app.R
import yo.lib.mp.model.server.LocalServerRule

@RunWith(RobolectricTestRunner::class)
class LandscapeCardActivityTest {
    companion object {
        @JvmField @ClassRule val server = LocalServerRule()
    }

    /** Idles the main looper until [done] or 60 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The card of a built-in landscape, opened from the landscape organizer of the running app. */
    private fun openCard(): LandscapeCardActivity {
        Host.startupGate.whenReady(ReadyCallback {})
        idleUntil { Host.isHostLoaded() }
        val item = LandscapeItem("native", "com.yowindow.village")
        val args = LandscapeBundleFactory.createBundle("#home", false, item)
        val intent = Intent(ApplicationProvider.getApplicationContext(), LandscapeCardActivity::class.java)
            .putExtras(BundleMapper.toBundleOrThrow(args.values))
        val activity = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun find(view: View, test: (View) -> Boolean): View? = if (test(view)) view
        else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) } else null

    /** The texts the card shows, its comment list scrolled to its end. */
    private fun texts(activity: LandscapeCardActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        val result = ArrayList<String>()
        find(activity.window.decorView) { if (it is TextView && it !is EditText && it.isShown) result.add(it.text.toString()); false }
        return result
    }

    @Test
    fun theCardListsItsCommentsOffersLoginAndOpensItsLandscapeWithTheOpenButton() {
        val activity = openCard()
        assertTrue(activity.currentFragment is LandscapeCardFragment)
        // The server's comments for the village, a reply among them, and the comment input.
        val seeded = "Snow came to the village the same evening it started here."
        idleUntil { seeded in texts(activity) }
        assertTrue(texts(activity).toString(), seeded in texts(activity))
        assertTrue("Thank you! He keeps to the weather too: no chickens in the rain." in texts(activity))
        val input = find(activity.window.decorView) { it is EditText && it.isShown } as EditText
        assertEquals("Add a comment", input.hint.toString())
        // A signed-out reader is offered Login.
        assertTrue(activity.findViewById<View>(R.id.login_button).isShown)

        val open = find(activity.window.decorView) { it is TextView && it.text.toString() == "Open" }!!
        open.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The organizer reads code 10 as "open this landscape", with the card's item.
        assertTrue(activity.isFinishing)
        assertEquals(10, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("item")!!.contains("\"landscapeId\":\"com.yowindow.village\""))
    }
}
