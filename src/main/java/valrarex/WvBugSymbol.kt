/*
 * A car actor with a fixed size and headlight offset that picks a random bug color once at
 * construction and uses the full registry symbol list.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife

class WvBugSymbol(streetLife: StreetLife): CarActor(streetLife, "WvBugSymbol") {

    init {
        width = 147f
        height = 11.75f
        addHeadLight(67f, -26f)
        this.color = RandomUtils.randomElementOf(JsonErrorMapper.bugColors())
        defaultSymbolNames = Registry.getSymbolNames()
    }

}
