package app.stations

open class ProviderItem2(type: ItemType, id: String, name: String, description: String?) : ListItemBase(type, id, name, description) {
    /** Set by the list that shows the item; fired when the user picks it. */
    var selectEvent: ItemSelectEvent? = null

    /**
     * Shorthand that always creates an item of type TYPE_PROVIDER.
     */
    constructor(id: String, name: String, description: String?) : this(ItemType.TYPE_PROVIDER, id, name, description)
}
