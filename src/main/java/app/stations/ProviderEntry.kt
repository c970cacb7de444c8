package app.stations

/**
 * One weather provider in a provider list: its id ("default" for the app's default choice), the
 * name shown for it and an optional description line.
 */
class ProviderEntry {
    @JvmField
    var providerId: String = ""
    @JvmField
    var name: String = ""
    @JvmField
    var description: String? = null
}
