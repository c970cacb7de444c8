/*
 * Styles a widget image for an icon set, choosing a color filter, an alpha and possibly a
 * replacement resource, and always ends by setting the image resource.
 */
package app.widget2

import android.widget.RemoteViews
import app.resources2.IconIds
import widget.RemoteViewUtils

object WidgetIconHelper {
    /**
     * getIconResId always returns this fixed icon15 id.
     */
    private val ICON_RESOURCE = IconIds.icon15

    fun getIconResId(): Int {
        return ICON_RESOURCE
    }

    fun setIconSet(remoteViews: RemoteViews, viewId: Int, iconSetId: String, resId: Int) {
        // The parameter is shadowed so the branches can swap in a replacement resource id.
        var resId = resId
        if (iconSetId == "shape") {
            RemoteViewUtils.setColorFilter(remoteViews, viewId, -0x1)
            if (resId == IconIds.shapeOriginal) resId = IconIds.shapeVariant
            // 0xCC is 204 of 255, so "shape" icons are drawn slightly translucent, unlike the
            // fully opaque 0xFF in the other branches.
            RemoteViewUtils.setImageAlpha(remoteViews, viewId, 0xCC)
        } else if (iconSetId == "colorBright") {
            RemoteViewUtils.setColorFilter(remoteViews, viewId, 0xffffff)

            // These checks run one after another on the updated resId, so each replacement is also
            // tested against the later conditions.
            if (resId == IconIds.colorOriginal1) resId = IconIds.brightVariant1
            if (resId == IconIds.colorOriginal2) resId = IconIds.brightVariant2
            if (resId == IconIds.colorOriginal3) resId = IconIds.brightVariant3
            if (resId == IconIds.colorOriginal4) resId = IconIds.brightVariant4
            if (resId == IconIds.colorOriginal5) resId = IconIds.brightVariant5
            if (resId == IconIds.colorOriginal6) resId = IconIds.brightVariant6
            // The range is inclusive at both ends, so every id from colorRangeStart through
            // colorRangeEnd becomes brightVariant7.
            if (resId >= IconIds.colorRangeStart && resId <= IconIds.colorRangeEnd) resId = IconIds.brightVariant7
            if (resId == IconIds.colorOriginal8) resId = IconIds.brightVariant8
            if (resId == IconIds.colorOriginal9) resId = IconIds.brightVariant9

            RemoteViewUtils.setImageAlpha(remoteViews, viewId, 0xFF)
        } else {
            // Any other set id, including an unknown one, keeps the given resource unchanged.
            RemoteViewUtils.setColorFilter(remoteViews, viewId, 0xffffff)
            RemoteViewUtils.setImageAlpha(remoteViews, viewId, 0xFF)
        }

        remoteViews.setImageViewResource(viewId, resId)
    }
}
