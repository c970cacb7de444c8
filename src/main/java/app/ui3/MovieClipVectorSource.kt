package app.ui3

import app.core.Log2
import rs.lib.mp.pixi.TextureAnimation as MovieClip

class MovieClipVectorSource(original: Array<MovieClip>) {
    private var disposed = false
    private var refCount = 0
    private var clips = original

    interface Listener {
        fun onSourceDisposed(source: MovieClipVectorSource)
    }

    /** Gets a source once it is loaded, or null when it could not be. */
    interface Callback {
        fun onLoaded(mvcSource: MovieClipVectorSource?)
    }

    fun dispose() {
        // Clips that were already disposed are skipped, so those shared with other owners are not
        // disposed twice.
        refCount = 0
        for (clip in clips) {
            if (!clip.isDisposed) {
                clip.dispose()
            }
        }
        disposed = true
    }

    /**
     * Extra releases are logged and ignored, so the counter never drops below zero.
     */
    fun release() {
        if (refCount == 0) {
            Log2.log("MovieClipVectorSource.release(), myCounter = 0")
            return
        }
        refCount--
    }

    fun acquire(): Array<MovieClip> {
        // The counter is raised before the disposed check, so a failed acquire still counts as a
        // user until release.
        refCount++
        if (disposed) {
            throw RuntimeException("disposed")
        }
        // The first user gets the original clips, every later user gets copies
        return if (refCount == 1) {
            clips
        } else {
            MovieClipArrayCopier.toMovieClips(clips)
        }
    }
}
