/*
 * Tests LandscapeUrlParser.parseLandscapeLink on share links. A numeric path keeps the URL, minus
 * its query and fragment, as the landscape id. A named path becomes an id ending in ".village"
 * with no slash. The comment id is whatever follows "commento-" in the fragment, and a link
 * without that fragment throws IllegalStateException.
 */
package app.debug

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's yo.host.YoWindowApplication comes into the build with app.startup.Host; until then a plain Application hosts the test.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LandscapeUrlParserTest {

    @Test
    fun numericLinkKeepsTheUrlAsIdAndTakesTheCommentFromTheFragment() {
        val parsed = LandscapeUrlParser.parseLandscapeLink("https://example.org/l/12345?ref=share#commento-c77")
        assertEquals("https://example.org/l/12345", parsed.landscapeId)
        assertEquals("c77", parsed.commentId)
    }

    @Test
    fun namedLinkBecomesANativeLandscapeId() {
        val parsed = LandscapeUrlParser.parseLandscapeLink("https://example.org/l/village#commento-9")
        // Only the suffix and the absence of slashes are checked, so the prefix before ".village"
        // is left open.
        assertTrue(parsed.landscapeId.endsWith(".village"))
        assertTrue(!parsed.landscapeId.contains("/"))
    }

    @Test(expected = IllegalStateException::class)
    fun linkWithoutCommentIsRefused() {
        LandscapeUrlParser.parseLandscapeLink("https://example.org/l/12345")
    }
}
