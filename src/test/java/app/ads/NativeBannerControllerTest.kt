/*
 * Checks that starting a NativeBannerController for "locations", built with false, returns without
 * throwing when no ad provider has been set up.
 */
package app.ads

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class NativeBannerControllerTest {

    @Test
    fun startingABannerWhileNoAdProviderIsSetDoesNotThrow() {
        setUpMainThread()
        NativeBannerController(false).start("locations")
    }
}
