/*
 * Holds the handle cptr for an animation state and forwards each track operation to the spine
 * bridge obtained from FlagSimulator on every call. Calls that return a track handle wrap it in a
 * SpineTrackEntry with this state's renderer. Only getCurrent checks for a 0 handle, and it maps
 * that to null. The companion onEvent turns raw handles back into wrapper objects and hands them
 * to a SpineAnimationStateListener, the kind of object that setListener passes to the bridge
 * together with the renderer.
 */
package rs.lib.mp.spine

import app.core.FlagSimulator
import rs.lib.mp.pixi.MpPixiRenderer

class SpineAnimationState(val cptr: Long, val renderer: MpPixiRenderer) {

    val isNull: Boolean
        get() = cptr == 0L

    /**
     * The returned handle is wrapped without the 0 check that getCurrent makes, so a
     * SpineTrackEntry is always returned.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val trackEntryCptr = FlagSimulator.getInstance().getSpine().animStateAddAnimation(cptr, renderer, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackEntryCptr, renderer)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val trackEntryCptr = FlagSimulator.getInstance().getSpine().animStateAddEmptyAnimation(cptr, renderer, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackEntryCptr, renderer)
    }

    fun clearTrack(trackIndex: Int) {
        FlagSimulator.getInstance().getSpine().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        FlagSimulator.getInstance().getSpine().animStateClearTracks(cptr)
    }

    fun disableQueue() {
        FlagSimulator.getInstance().getSpine().animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        FlagSimulator.getInstance().getSpine().animStateEnableQueue(cptr)
    }

    /**
     * A 0 handle from the bridge yields null instead of a wrapper.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val trackEntryCptr = FlagSimulator.getInstance().getSpine().animStateGetCurrent(cptr, trackIndex)
        return if (trackEntryCptr == 0L) null else SpineTrackEntry(trackEntryCptr, renderer)
    }

    fun hasAnimation(animationName: String): Boolean {
        return FlagSimulator.getInstance().getSpine().animStateHasAnimation(cptr, renderer, animationName)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val trackEntryCptr = FlagSimulator.getInstance().getSpine().animStateSetAnimation(cptr, renderer, trackIndex, animationName, loop)
        return SpineTrackEntry(trackEntryCptr, renderer)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val trackEntryCptr = FlagSimulator.getInstance().getSpine().animStateSetEmptyAnimation(cptr, renderer, trackIndex, mixDuration)
        return SpineTrackEntry(trackEntryCptr, renderer)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        FlagSimulator.getInstance().getSpine().animStateSetEmptyAnimations(cptr, renderer, mixDuration)
    }

    /**
     * The renderer is passed along with the listener; onEvent below rebuilds its wrappers from the
     * listener's own renderer.
     */
    fun setListener(listener: SpineAnimationStateListener) {
        FlagSimulator.getInstance().getSpine().animStateSetListener(cptr, renderer, listener)
    }

    fun setTimeScale(timeScale: Float) {
        FlagSimulator.getInstance().getSpine().animStateSetTimeScale(cptr, timeScale)
    }

    companion object {

        /**
         * New wrappers are built on every call, so the state and entry given to the listener are
         * fresh objects even when the handles repeat, and their renderer is taken from the
         * listener.
         */
        fun onEvent(listener: SpineAnimationStateListener, cptr: Long, trackIndex: Int, trackEntryCptr: Long, name: String) {
            listener.onEvent(SpineAnimationState(cptr, listener.renderer), trackIndex, SpineTrackEntry(trackEntryCptr, listener.renderer), name)
        }
    }

}
