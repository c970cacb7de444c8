package app.stations

abstract class ListItemBase(
    type: ItemType,
    id: String,
    name: String,
    subtitle: String?
) : ProviderItem(type) {
    var parent: ProviderInfo? = null
    val itemId: String = id
    /** The item's name, as its row's title shows it. */
    val title: String = name
    /**
     * Reads description, which init sets from name. Returns an empty string if description becomes
     * null.
     */
    val nameText: String
        get() = description?.toString() ?: ""
    var subtitle: String? = subtitle
    /** The weather the item's provider or station reports now; null until loaded. */
    var info: ProviderInfo? = null

    init {
        description = name
    }

    override fun toString(): String {
        return super.toString() + ", id=" + itemId + ", type=" + type + ", name=" + nameText + ", w=" + parent
    }
}
