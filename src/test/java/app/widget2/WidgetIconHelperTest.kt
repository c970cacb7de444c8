package app.widget2

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import app.resources2.IconIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class WidgetIconHelperTest {
    /** Applies the widget's views as the launcher does and reads the icon that it shows. */
    private fun shownIcon(iconSetId: String, resId: Int): ImageView {
        val context = RuntimeEnvironment.getApplication()
        val views = RemoteViews(context.packageName, R.layout.alert_list_item)
        WidgetIconHelper.setIconSet(views, R.id.iconView, iconSetId, resId)
        val root = views.apply(context, LinearLayout(context))
        return root.findViewById(R.id.iconView)
    }

    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun eachIconSetSwapsItsOwnIcons() {
        assertEquals(IconIds.shapeVariant, shownIcon("shape", IconIds.shapeOriginal).resId())
        assertEquals(0xCC, shownIcon("shape", IconIds.shapeOriginal).imageAlpha)
        assertEquals(IconIds.brightVariant3, shownIcon("colorBright", IconIds.colorOriginal3).resId())
        // Every icon of the colour range maps to one bright variant.
        assertEquals(IconIds.brightVariant7, shownIcon("colorBright", IconIds.colorRangeEnd).resId())
        // Another set, or an icon that a set does not swap, is shown unchanged.
        assertEquals(IconIds.colorOriginal3, shownIcon("default", IconIds.colorOriginal3).resId())
        assertEquals(IconIds.shapeOriginal, shownIcon("colorBright", IconIds.shapeOriginal).resId())
    }
}
