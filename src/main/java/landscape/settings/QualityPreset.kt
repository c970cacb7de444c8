/*
 * Holds a set of float parameters for a numbered level; applyLevel resets every value to its
 * default and then applies that level's overrides, and construction applies level 1.
 */
package landscape.settings

class QualityPreset {
    var level = -1
        private set

    var duration = Float.NaN
        private set
        get

    var speed = 0f
        private set

    var intensity = 0f
        private set

    var maxScale = 0f
        private set

    var offset = 0f
        private set

    var baseScale = 0f
        private set

    init {
        applyLevel(1)
    }

    fun applyLevel(level: Int) {
        this.level = level
        baseScale = 1f
        speed = 1f
        intensity = 1f
        offset = .2f
        maxScale = 1.2f
        duration = 1f

        // The checks for level 3 and up and level 4 and up stack with later ones: level 6 ends
        // with intensity 1, speed 1, duration 0.5 and offset 0.2, while level 7 keeps intensity 2
        // and sets speed 0.75. Levels below 1 keep the defaults.
        if (level == 1) {
            speed = .9f
            offset = 0f
        }

        if (level == 2) {
            intensity = 1f
            offset = .2f
        }

        if (level >= 3) {
            intensity = 2f
            offset = .2f
        }

        if (level >= 4) {
            speed = 1.2f
        }

        if (level == 5) {
            duration = 2f
        }

        if (level == 6) {
            speed = 1f
            intensity = 1f
            duration = .5f
        }

        if (level == 7) {
            speed = .75f
            duration = 1f
        }

        if (level == 8) {
            speed = 1.5f
            offset = .4f
        }
    }

    companion object {
    }
}
