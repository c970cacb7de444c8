// The first commit holds no art for the bicycle: its symbols show only if the landscape's sprite
// sheet has them.
package valrarex

import app.street.StreetLife

/** A bicycle in the car traffic: a scooter (sized, lit and seated alike) that never has a siren. */
class Bicycle(streetLife: StreetLife) : Scooter(streetLife, "BicycleSymbol") {
    init {
        defaultSymbolNames = arrayOf("bicycle-01", "bicycle-02", "bicycle-03", "bicycle-04")
    }
}
