package display

/**
 * A frame of a slot's display timeline: which of the slot's displays shows, and whether it shows.
 */
class Keyframe : Frame() {
    var visible = true
    var displayIndex = 0
}
