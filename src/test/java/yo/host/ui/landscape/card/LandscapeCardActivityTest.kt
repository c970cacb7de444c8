/*
 * Drives the landscape card against the local comment server from WithLocalServer.
 * openLandscapeCard opens the card, and idleUntil pumps the main looper until the seeded comments
 * appear. The test then checks the comment list, the comment input's hint and the Login button
 * before pressing Open. Idling the main looper after the click lets queued main-thread work run
 * before the finishing state, the result code and the "item" extra are read.
 */
package yo.host.ui.landscape.card

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.landscape.card.LandscapeCardFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.cardTexts
import yo.activity.findView
import yo.activity.idleUntil
import yo.activity.openLandscapeCard
import yo.app.R
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class LandscapeCardActivityTest : WithLocalServer() {
    @Test
    fun theCardListsItsCommentsOffersLoginAndOpensItsLandscapeWithTheOpenButton() {
        val activity = openLandscapeCard()
        assertTrue(activity.currentFragment is LandscapeCardFragment)
        // The server's comments for the village, a reply among them, and the comment input.
        val seeded = "Snow came to the village the same evening it started here."
        // Comments load asynchronously, so the assertions only run once idleUntil sees the seeded
        // text; the message argument on the next line prints every card text if it is still
        // missing.
        idleUntil { seeded in cardTexts(activity) }
        assertTrue(cardTexts(activity).toString(), seeded in cardTexts(activity))
        assertTrue("Thank you! He keeps to the weather too: no chickens in the rain." in cardTexts(activity))
        // findView returns the first shown EditText under the decor view; if none is found, the
        // cast throws and the test fails before the hint check.
        val input = findView(activity.window.decorView) { it is EditText && it.isShown } as EditText
        assertEquals("Add a comment", input.hint.toString())
        // A signed-out reader is offered Login.
        assertTrue(activity.findViewById<View>(R.id.login_button).isShown)

        val open = findView(activity.window.decorView) { it is TextView && it.text.toString() == "Open" }!!
        open.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The organizer reads code 10 as "open this landscape", with the card's item.
        assertTrue(activity.isFinishing)
        assertEquals(10, shadowOf(activity).resultCode)
        // The item is matched as a substring of its serialized JSON, so only the landscapeId pair
        // has to be present, not the whole item.
        assertTrue(shadowOf(activity).resultIntent.getStringExtra("item")!!.contains("\"landscapeId\":\"com.yowindow.village\""))
    }
}
