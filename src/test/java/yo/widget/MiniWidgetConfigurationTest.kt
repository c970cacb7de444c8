/*
 * Configures a new mini widget whose launcher supplies no size options. It checks that the preview
 * is still filled, and that the create button returns RESULT_OK and finishes the screen.
 */
package yo.widget

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.activity.configureNewWidget
import yo.app.R
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider

@RunWith(RobolectricTestRunner::class)
class MiniWidgetConfigurationTest {

    @Test
    fun aMiniWidgetConfiguredWithoutLauncherSizesIsCreated() {
        // The launcher gives the new widget no size options: the preview takes the kind's own size.
        val activity = configureNewWidget(MiniWidgetProvider::class.java, R.layout.mini_widget_layout, MiniWidgetConfigurationActivity::class.java).second
        assertTrue(activity.findViewById<ViewGroup>(R.id.preview_holder).childCount > 0)
        activity.findViewById<View>(R.id.create_widget_button).performClick()
        // The looper is run so the work started by the click completes before the result is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
