package app.stations

/**
 * The weather a provider or station reports now, as shown in a list row: the formatted
 * temperature (null while unknown) and the weather icon index.
 */
class ProviderInfo {
    @JvmField
    var temperature: String? = null

    @JvmField
    var icon: Int = 0

    override fun toString(): String {
        return "temperature=$temperature, icon=$icon"
    }
}
