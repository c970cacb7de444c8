package app.landscape.widgets

/**
 * A shadow cast on the ground. It is tinted as the ground at its depth, like any decor sprite, and
 * is as strong as the light is direct: full in bright daylight, fainter as the light dims, and gone
 * in the dark, when nothing casts a shadow.
 */
class ShadowSprite(name: String, pseudoZ: Float) : DecorSprite(name, pseudoZ) {
    override fun updateGround() {
        super.updateGround()
        val dob = dob ?: return
        val weather = context.weather
        dob.alpha = if (weather.isDark) 0f else weather.brightness.coerceIn(0f, 1f)
    }
}
