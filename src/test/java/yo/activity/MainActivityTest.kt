package yo.activity

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import yo.host.YoWindowApplication

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun theAppStartsAndOpensItsMainActivity() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is YoWindowApplication)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(controller.get().isFinishing)
    }
}
