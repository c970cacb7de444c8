/*
 * Mutable season row state that the view model rebuilds and republishes.
 */
package locationsettings

class SeasonState {
    var enabled: Boolean = false
    var name: String = ""
    var changed: Boolean = false
}
