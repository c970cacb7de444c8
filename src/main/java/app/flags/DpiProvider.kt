/*
 * Supplies the size bucket that LayoutSizeResolver caches: DebugFlags.lastOrientation when
 * consentGiven is set, otherwise the bucket computed from the screen.
 */
package app.flags

import app.core.ActivityProvider
import app.core.DebugFlags

object DpiProvider : () -> Int
{
    override fun invoke(): Int {
        var point: Int
        if (DebugFlags.consentGiven) {
            point = DebugFlags.lastOrientation
            // check throws IllegalStateException if that value was left at -1.
            check(point != -1, { "MpDebug.DPI must be set"})
        } else {
            point = LayoutSizeResolver.getSizeBucket(ActivityProvider.instance.context)
        }
        return point
    }
}
