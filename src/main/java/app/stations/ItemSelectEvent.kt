package app.stations

import rs.lib.mp.event.EventDispatcher

/**
 * Tells its listeners that the user picked the list item it belongs to (ProviderItem2.selectEvent);
 * the data is the item.
 */
class ItemSelectEvent : EventDispatcher()
