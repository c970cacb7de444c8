/*
 * Builds a new array holding one DisplayUtil clone of each input clip, in input order; an empty
 * input gives an empty array.
 */
package app.ui3

import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.TextureAnimation as MovieClip

object MovieClipArrayCopier {
    fun toMovieClips(s: Array<MovieClip>): Array<MovieClip> {
        val list = ArrayList<MovieClip>()
        for (clip in s) {
            val copy = DisplayUtil.cloneDisplayObject(clip) as MovieClip
            list.add(copy)
        }
        return list.toTypedArray()
    }
}
