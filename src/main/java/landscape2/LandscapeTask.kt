package landscape2

import landscape.LandscapeContext
import rs.lib.mp.task.CompositeTask

/**
 * Prepare landscape to show in View2.
 * To create it use LandscapeFactory.
 */
abstract class LandscapeTask(@JvmField protected var context: LandscapeContext, @JvmField var landscapeId: String) :
    CompositeTask() {
    /**
     * Set by the task while it runs; reading it before that throws.
     */
    lateinit var landscape: Landscape

}
