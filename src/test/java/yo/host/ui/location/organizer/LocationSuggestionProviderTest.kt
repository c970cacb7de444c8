/*
 * Queries the global location suggestion content provider through the content resolver while the
 * local server from WithLocalServer answers searches. MainActivity is set up and the main looper
 * is pumped until the host has loaded. The test then checks a prefix query, an offline query and a
 * too-short query. The offline check has to follow the online one, because the active network
 * stays cleared for the rest of the test. Last, the TV provider is registered and given the same
 * kind of query.
 */
package yo.host.ui.location.organizer

import android.app.SearchManager
import android.os.Looper
import app.startup.Host
import yo.activity.MainActivity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.tv.TvLocationSuggestionProvider
import org.robolectric.Robolectric
import yo.lib.mp.model.server.WithLocalServer

@RunWith(RobolectricTestRunner::class)
class LocationSuggestionProviderTest : WithLocalServer() {
    private fun suggestUri(authority: String, query: String) =
        Uri.parse("content://$authority/${SearchManager.SUGGEST_URI_PATH_QUERY}/$query")

    @Test
    fun searchGivesThePlacesOfAPrefixOneErrorRowOfflineAndTvSearchNoCursor() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        Robolectric.setupContentProvider(GlobalLocationSuggestionProvider::class.java, "yo.app.global.suggestions")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits at most 30 seconds for the host; the queries below still run if it has not loaded
        // by then.
        val deadline = System.currentTimeMillis() + 30000
        while (!Host.isHostLoaded() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        context.contentResolver.query(suggestUri("yo.app.global.suggestions", "lon"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("London", it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
            assertEquals("England, United Kingdom", it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)))
        }
        // With no active network, the query for paris yields one row whose intent data is error
        // rather than a place.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        context.contentResolver.query(suggestUri("yo.app.global.suggestions", "paris"), null, null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("error", it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
        }
        // A query of two letters or fewer asks no server and gives no rows.
        context.contentResolver.query(suggestUri("yo.app.global.suggestions", "pa"), null, null, null, null)!!.use {
            assertEquals(0, it.count)
        }
        // The TV provider answers no cursor unless the TV activity runs in this process.
        Robolectric.setupContentProvider(TvLocationSuggestionProvider::class.java, "yo.app.tv.suggestions")
        assertNull(context.contentResolver.query(suggestUri("yo.app.tv.suggestions", "paris"), null, null, null, null))
    }
}
