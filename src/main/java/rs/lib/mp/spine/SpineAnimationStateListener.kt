/*
 * Callback base holding the renderer that SpineAnimationState.onEvent uses to wrap event handles
 * before calling onEvent.
 */
package rs.lib.mp.spine

import rs.lib.mp.pixi.MpPixiRenderer

abstract class SpineAnimationStateListener(val renderer: MpPixiRenderer) {

    abstract fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
