/*
 * Event named "egg" carrying the egg that EggHuntModel.handleEggFound reports.
 */
package yo.lib.mp.model.landscape.eggHunt

import rs.lib.mp.event.Event

class EggEvent(var egg: Egg) : Event("egg")
