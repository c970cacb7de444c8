/*
 * Holds a named clip's bone timelines and timeline data in two lists, lets callers add entries
 * without duplicates and look them up by name, and resets everything by resetting each child
 * before dropping it.
 */
package display

class AnimationData : TransformTimeline() {
    var tasks = ArrayList<BoneTimelineData>()
    lateinit var name: String
    private var entries = ArrayList<Any?>()
    private var animations = ArrayList<BoneTimeline>()
    var enabled = true
    /** Whether the clip starts again from the beginning once it reaches its end. */
    var looping = true
    var offsetX = 0
    var offsetY = 0
    var frameCount = 0
    /**
     * Each task and animation is reset before its list is cleared, so children drop their own
     * state first; afterwards the clip holds no tasks, animations or entries.
     */
    override fun reset() {
        super.reset()
        entries.clear()
        for (i in 0 until tasks.size) {
            tasks[i].reset()
        }
        tasks.clear()
        for (i in 0 until animations.size) {
            animations[i].reset()
        }
        animations.clear()
    }

    /**
     * Null throws a RuntimeException; adding a value already present (by equals) does nothing, so
     * first-insertion order is kept.
     */
    fun addAnimation(value: BoneTimeline?) {
        if (value == null) throw RuntimeException("ArgumentError")
        if (animations.indexOf(value) == -1) {
            animations.add(value)
        }
    }

    fun addTask(value: BoneTimelineData?) {
        if (value == null) throw RuntimeException("ArgumentError")
        if (tasks.indexOf(value) == -1) {
            tasks.add(value)
        }
    }

    /**
     * Linear scan that returns the first animation whose name equals the argument, or null when
     * none match.
     */
    fun findAnimation(name: String?): BoneTimeline? {
        for (controller in animations) {
            if (controller.name == name) {
                return controller
            }
        }
        return null
    }

    fun findTask(name: String?): BoneTimelineData? {
        for (task in tasks) {
            if (task.name == name) {
                return task
            }
        }
        return null
    }
}
