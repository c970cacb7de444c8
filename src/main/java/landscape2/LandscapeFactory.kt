/*
 * Picks a load task from the form of a landscape id: "#" ids throw, ids without a scheme use
 * LandscapeLoadTask, and all others load as photos.
 */
package landscape2

import app.telemetry.CrashReporting
import landscape.LandscapeContext
import rs.lib.mp.file.PathUtils

object LandscapeFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask {
        var id = landscapeId
        if (id.startsWith("#")) {
            CrashReporting.setStringKey("landscapeId", id)
            throw IllegalArgumentException("unexpected landscape id")
        } else if (id.startsWith("/")) {
            id = "file://" + id
        } else if (!PathUtils.hasScheme(id)) {
            return LandscapeLoadTask(context, id)
        }
        return PhotoLandscapeLoadTask(context, id)
    }
}
