package app.text2

/**
 * The Android font family names that font styles pass to Typeface.create.
 */
object FontFamilies {
    /**
     * Labels and other body text: the platform's default sans-serif family.
     */
    const val textFont = "sans-serif"

    /**
     * Large figures such as the temperature and the time: the light cut of the same family.
     */
    const val displayFont = "sans-serif-light"
}
