package landscape

/**
 * The lights of a landscape (lanterns, windows): on while the context's weather colors say the
 * landscape is dark.
 */
class BackgroundController(private val context: LandscapeContext) {
    fun isOn(): Boolean = context.weather.isLightOn()

    /** How many people walk the landscape's streets now, as the street life last reported. */
    var peopleCount = 0
        private set

    fun setManCount(count: Int) {
        peopleCount = count
    }
}
