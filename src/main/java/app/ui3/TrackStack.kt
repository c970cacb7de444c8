/*
 * Holds named movie clip players and shows at most one by keeping only the selected track's clip
 * as a child. Tracks are keyed by name, and unnamed or duplicate-named ones are logged and
 * dropped. Selecting a track calls setPaused(false) on the previous one, removes its clip and adds
 * the new clip. Clearing disposes every track, checking each clip's thread first.
 */
package app.ui3

import app.core.Log2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.TextureAnimation

class TrackStack(clips: Array<TextureAnimation>) : DisplayObjectContainer() {
    /**
     * Not reset by clearTracks, so a later addTrack with the same name shows that track at once.
     */
    private var selectedName: String? = null
    private val tracks = HashMap<String, MovieClipPlayer>()

    init {
        addClips(clips)
    }

    override fun doBeforeChildrenDispose() {
        // dispose all tracks
        clearTracks()
    }

    private fun addClips(clips: Array<TextureAnimation>) {
        clips.forEach {
            addTrack(MovieClipPlayer(it))
        }
    }

    fun addTrack(track: MovieClipPlayer) {
        val trackName = track.name
        if (trackName == null) {
            Log2.warn("TrackStack.add(), name missing, track.mc=${track.movieClip}")
            return
        }
        // The first track with a given name wins, and later ones are ignored.
        var prevTrack = tracks.get(trackName)
        if (prevTrack != null) {
            Log2.warn("TrackStack.add(), track is already added, name=${trackName}")
            return
        }
        tracks[trackName] = track
        // make the track visible if it is selected
        if (selectedName == trackName) {
            addChild(track.movieClip)
        }
    }

    val selectedTrack: MovieClipPlayer? get() = selectedName?.let { tracks[it] }

    /**
     * Throws exception if there is no track.
     */
    fun requireTrack(name: String): MovieClipPlayer = checkNotNull(findTrack(name))

    fun findTrack(name: String): MovieClipPlayer? = tracks[name]

    fun clearTracks() {
        // make sure to remove it from the parent in the case.
        selectedTrack?.let { removeChild(it.movieClip) }
        tracks.keys.forEach {
            val track = tracks[it]
            if (track != null) {
                // Disposal must happen on the clip's thread; the check runs per track just before
                // its dispose.
                if (!track.movieClip.threadController.isCurrentThread()) {
                    throw IllegalStateException("not an mc thread")
                }
                track.dispose()
            }
        }
        tracks.clear()
    }

    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.name)
    }

    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (isDisposed) throw IllegalStateException("Disposed")
        // Reselecting the current name returns that track without touching the children.
        if (selectedName == name) return checkNotNull(selectedName?.let { tracks[it] })
        // Unknown names throw before any change, so the current selection stays shown.
        if (name != null && !tracks.containsKey(name)) throw IllegalStateException("track not found, name=${name}")
        selectedName?.let {
            val prevTrack = tracks[it]
                ?: throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=${selectedName}")

            // The old track is stopped and hidden before the new one is shown.
            prevTrack.setPaused(false)
            removeChild(prevTrack.movieClip)
        }
        selectedName = name
        selectedName?.let {
            val prevTrack = tracks[it] ?: throw IllegalStateException("track not found, name=${name}")

            addChild(prevTrack.movieClip)
            return prevTrack
        } ?: throw IllegalStateException("name is null")
    }
}
