/*
 * Sets up a walking-horses part at horse scale 1.5 and gives it two layout areas once the base
 * start has run. Area 0 is visible and unmirrored at x 0 with a 320 fade. Area 1 starts hidden and
 * mirrored at x 468 with a 960 fade. Both areas sit at y 625.
 */
package app.landscape.parts

import app.horse.LayoutParams
import app.horse.WalkingHorsesPart

class HorseHostPart(name: String) : WalkingHorsesPart(name) {

    companion object {
        private const val BASE_SCALE = 1.5f
    }

    init {
        horseScale = BASE_SCALE
    }

    override fun onStart() {
        super.onStart()
        val list = ArrayList<LayoutParams>()
        list.add(
            LayoutParams().apply {
                visible = true
                mirrored = false
                offsetX = 0f
                fadeDuration = 320f
                offsetY = 625f
            }
        )
        list.add(
            LayoutParams().apply {
                visible = false
                mirrored = true
                offsetX = 468f
                fadeDuration = 960f
                offsetY = 625f
            }
        )
        // HorseLandscapePart reads areas[0] for every horse it places, so the first entry is the
        // one its shots use.
        areas = list
    }
}
