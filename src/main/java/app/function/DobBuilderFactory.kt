/*
 * Factory whose create always builds an FbObjectLoadTask for the given locator and builder id.
 */
package app.function

import app.armature.data.FbObjectLoadTask
import app.flags.ResourceLocator

object DobBuilderFactory {
    fun create(locator: ResourceLocator, builderId: String): DobBuildTask {
        return FbObjectLoadTask(locator, builderId)
    }
}
