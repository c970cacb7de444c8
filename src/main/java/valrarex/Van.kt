// The first commit holds no art for the van: its symbols show only if the landscape's sprite
// sheet has them.
package valrarex

import app.street.StreetLife

/** A delivery van in the car traffic, sized and lit like the lorry. */
class Van(streetLife: StreetLife) : CarActor(streetLife, "VanSymbol") {
    init {
        setBaseScale(160.55f)
        addHeadLight(72f, -27f)
        setHeadLightPosition(35f, 25f)
        defaultSymbolNames = arrayOf("van-01", "van-02", "van-03", "van-04")
    }
}
