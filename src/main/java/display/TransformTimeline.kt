package display

/**
 * A run of frames over [duration] milliseconds, and the transforms registered along it. Frames
 * keep the order they were added in; their positions are filled in by whoever builds the timeline.
 */
open class TransformTimeline {
    var duration = 0
    var scale = 1f
    var offset = 0f
    val frames = ArrayList<Frame>()
    val transforms = ArrayList<Transform>()

    fun addEntry(frame: Frame) {
        frames.add(frame)
    }

    fun addTransform(transform: Transform) {
        transforms.add(transform)
    }

    /** Drops the frames and transforms, so the timeline can be built again. */
    open fun reset() {
        frames.clear()
        transforms.clear()
    }
}
