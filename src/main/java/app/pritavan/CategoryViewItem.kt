/*
 * Describes one category row of the landscape organizer and its landscapes, with display flags, a
 * deep copy, field-by-field equality and a round trip through JSON text. toJson writes the flags
 * and nests the landscape list as a JSON string under items. fromJson reads it back, parsing that
 * string again and rebuilding each landscape through LandscapeItem.fromJson. Hashing uses only the
 * id, so equals first rejects on a differing id hash before comparing fields.
 */
package app.pritavan

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils

class CategoryViewItem(
    @JvmField var id: String,
    @JvmField var title: String,
) {
    var selected = false
    var showThumbnails = true
    @JvmField var showLink = false
    var showRestore = false
    var showAdd = false
    @JvmField var isNew = false
    var isPremium = false
    /**
     * Starts at 1, and fromJson passes the same 1 as its default for this key.
     */
    @JvmField var layoutType = 1
    var age = 0L
    var bannerAdId: String? = null
    var isServerCategory = false
    @JvmField var showMore = true

    @JvmField var stub = false

    /** The row shows its add and restore buttons. */
    val showActions: Boolean
        get() = showAdd || showRestore

    /** Thumbnails are shown; the organizer turns them on once the first ones have loaded. */
    var isThumbnailsEnabled: Boolean
        get() = showThumbnails
        set(value) { showThumbnails = value }

    /** How the native category lays out its rows: 0 in portrait, 1 in landscape. */
    var layoutMode = 0

    /** The category changed since the organizer last drew it. */
    var isDirty = false

    @JvmField var items: MutableList<LandscapeItem> = mutableListOf()

    /**
     * The copy gets a new list holding item.copy() of each landscape; selected, stub, layoutMode
     * and isDirty are not carried over and keep their initial values.
     */
    fun copy(): CategoryViewItem {
        val copy = CategoryViewItem(id, title)
        copy.showThumbnails = showThumbnails
        copy.showLink = showLink
        copy.showRestore = showRestore
        copy.showAdd = showAdd
        copy.isNew = isNew
        copy.isPremium = isPremium
        copy.layoutType = layoutType
        copy.age = age
        copy.bannerAdId = bannerAdId
        copy.isServerCategory = isServerCategory
        copy.showMore = showMore
        copy.items = ArrayList(items.size)
        for (item in items) {
            copy.items.add(item.copy())
        }
        return copy
    }

    /**
     * The value is the id's Int hash widened to Long, so it stays within the Int range and keeps
     * its sign.
     */
    fun getIdHash(): Long {
        return id.hashCode().toLong()
    }

    fun findLandscape(landscapeId: String): LandscapeItem? {
        return items.find { it.landscapeId == landscapeId }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CategoryViewItem) return false
        // Since hashCode is only the id's hash, this rejects most different ids before any field
        // is read; equal hashes still go through the id check below.
        val hashEquals = this.hashCode() == other.hashCode()
        if (!hashEquals) return false
        if (this === other) return true
        if (title != other.title) return false
        if (showThumbnails != other.showThumbnails) return false
        if (id != other.id) return false
        if (showLink != other.showLink) return false
        if (showRestore != other.showRestore) return false
        if (showAdd != other.showAdd) return false
        if (isNew != other.isNew) return false
        if (isPremium != other.isPremium) return false
        if (layoutType != other.layoutType) return false
        if (stub != other.stub) return false
        if (age != other.age) return false
        if (bannerAdId != other.bannerAdId) return false
        if (isServerCategory != other.isServerCategory) return false
        if (showMore != other.showMore) return false
        // Landscapes must match in the same order; selected, layoutMode and isDirty take no part
        // in equality.
        if (items.size != other.items.size) return false
        for (i in 0..<items.size) {
            if (items[i] != other.items[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "CategoryViewItem: $id, $title, stub=$stub"
    }

    fun toJson(): String {
        val json = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(json, "id", id)
        JsonUtils.putString(json, "title", title)
        JsonUtils.putBoolean(json, "showThumbnails", showThumbnails)
        JsonUtils.putBoolean(json, "showLink", showLink)
        JsonUtils.putBoolean(json, "showRestore", showRestore)
        JsonUtils.putBoolean(json, "showAdd", showAdd)
        JsonUtils.putBoolean(json, "isNew", isNew)
        JsonUtils.putBoolean(json, "isPremium", isPremium)
        JsonUtils.putInt(json, "layoutType", layoutType)
        JsonUtils.putLong(json, "age", age)
        JsonUtils.putString(json, "bannerAdId", bannerAdId)
        JsonUtils.putBoolean(json, "isServerCategory", isServerCategory)
        JsonUtils.putBoolean(json, "showMore", showMore)
        val array = ArrayList<JsonElement>(items.size)
        for (item in items) {
            array.add(item.toJson())
        }
        // The items array is stored as a string inside the object, not as a nested array, so
        // readers must parse it a second time, as fromJson does.
        JsonUtils.putString(json, "items", JsonUtils.toJsonString(JsonArray(array)))
        return JsonUtils.toJsonString(JsonObject(json))
    }

    companion object Factory {
        fun fromJsonString(jsonString: String): CategoryViewItem {
            val json = JsonUtils.parseJson(jsonString)
            return fromJson(json)
        }

        fun fromJson(json: JsonElement): CategoryViewItem {
            // A missing id fails here with IllegalStateException from checkNotNull; a missing
            // title becomes an empty string.
            val id = checkNotNull(JsonUtils.getString(json, "id"))
            val title = JsonUtils.getString(json, "title") ?: ""
            val item = CategoryViewItem(id, title)
            // The defaults passed match the field initializers, so absent keys give the same
            // values a newly built item starts with.
            item.showThumbnails = JsonUtils.getBoolean(json, "showThumbnails", true)
            item.showLink = JsonUtils.getBoolean(json, "showLink", false)
            item.showRestore = JsonUtils.getBoolean(json, "showRestore", false)
            item.showAdd = JsonUtils.getBoolean(json, "showAdd", false)
            item.isNew = JsonUtils.getBoolean(json, "isNew", false)
            item.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            item.layoutType = JsonUtils.getIntOrDefault(json, "layoutType", 1)
            item.age = JsonUtils.getLongOrDefault(json, "age", 0L)
            item.bannerAdId = JsonUtils.getString(json, "bannerAdId")
            item.isServerCategory = JsonUtils.getBoolean(json, "isServerCategory", false)
            item.showMore = JsonUtils.getBoolean(json, "showMore", true)

            // A missing items key reads as an empty array text; if parseArray returns null the
            // item keeps an empty list.
            val itemsJson = JsonUtils.getString(json, "items") ?: "[]"
            val itemsArray = JsonUtils.parseArray(itemsJson)
            if (itemsArray != null) {
                for (itemJson in itemsArray) {
                    val landscapeItem = LandscapeItem.fromJson(itemJson)
                    item.items.add(landscapeItem)
                }
            }
            return item
        }
    }
}
