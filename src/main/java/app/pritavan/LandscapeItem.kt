package app.pritavan

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Equality and hashing are keyed on landscapeId, so an item's landscapeId must not change while it
 * sits in a hash-based collection.
 */
open class LandscapeItem(var category: String, @JvmField var landscapeId: String) {
    /**
     * Starts equal to landscapeId; fromJson restores a stored shortId and otherwise falls back to
     * the id.
     */
    var shortId: String
    var isFavorite = false
    var hasNightView = false
    var isPinned = false
    var downloads: Long? = null
    @Transient
    var isSelected = false

    @Transient
    var landscapeInfo: LandscapeInfo? = null
    @Transient
    var isLoaded = false
    @Transient
    var isReady = false
    var showTitle = false
    var title: String? = null
    var isLockable = false
    var unlocked = false
    var thumbnailUrl: String? = null
    var supportsActionMode = false
    var isNew = false
    var isPremium: Boolean = false
    var isStub: Boolean = false
    var needsLoading: Boolean = false
    var showComments = true
    var timestamp: Long = 0
    /** The name shown for a local landscape (its file name); isNameVisible says whether it is shown. */
    var name: String? = null
    var isNameVisible = false
    var isLocal = false
    /** A landscape the user may delete: such an item is picked and shared or deleted in action mode. */
    var isDeletable: Boolean
        get() = supportsActionMode
        set(value) { supportsActionMode = value }
    var flagged = false
    var isFcOnly = false
    /** A native row that stands for a landscape kept in another category. */
    var isLinked = false

    /** The category id; the same value as category. */
    var categoryId: String
        get() = category
        set(value) { category = value }

    /** Whether the landscape's files can be reached; an unavailable item is hidden. */
    var available = true
    var isHidden = false
    /** The item has a title worth showing. */
    var valid = false

    fun setLoading(loading: Boolean) {
        needsLoading = loading
    }

    /** A lockable landscape that has not been unlocked; locking sets whether it is lockable. */
    var locked: Boolean
        get() = isLockable && !unlocked
        set(value) {
            isLockable = value
        }
    /** Added to the showcase lately. */
    var isRecent = false
    /** One of the landscapes that ship with the app. */
    var isNative = false
    /** Counts as selected while no landscape is selected. */
    var isDefault = false
    /** Open for a limited trial although locked. */
    var isTrial = false
    var hasWater = false

    /** The item's category; "author", "recent", "random" and the like. */
    val type: String
        get() = category

    /** The item shows its own title. */
    val hasCustomTitle: Boolean
        get() = showTitle

    /** The landscape's info and manifest are at hand. */
    fun isInfoLoaded(): Boolean = hasManifest()

    /** Whether the item may be picked in action mode. */
    val isSelectable: Boolean
        get() = supportsActionMode

    val id: String
        get() = landscapeId
    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) { landscapeInfo = value }

    init {
        shortId = landscapeId
    }

    /**
     * isFavorite, isPinned, landscapeInfo, isLoaded and isReady are not carried over, so the copy
     * has their defaults.
     */
    fun copy(): LandscapeItem {
        val copy = LandscapeItem(category, landscapeId)
        copy.hasNightView = hasNightView
        copy.downloads = downloads
        copy.isSelected = isSelected
        copy.showTitle = showTitle
        copy.title = title
        copy.isLockable = isLockable
        copy.unlocked = unlocked
        copy.thumbnailUrl = thumbnailUrl
        copy.supportsActionMode = supportsActionMode
        copy.isNew = isNew
        copy.isPremium = isPremium
        copy.shortId = shortId
        copy.showComments = showComments
        copy.isStub = isStub
        copy.timestamp = timestamp
        copy.needsLoading = needsLoading
        return copy
    }

    /**
     * False while no LandscapeInfo is attached.
     */
    fun hasManifest(): Boolean {
        return landscapeInfo?.hasManifest ?: false
    }

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "landscapeId", landscapeId)
        JsonUtils.putString(map, "category", category)
        JsonUtils.putBoolean(map, "hasNightView", hasNightView)
        // The key is written only when downloads is set, so fromJson can tell an absent count
        // (null) from a count of 0.
        if (downloads != null) {
            JsonUtils.putLong(map, "downloads", downloads!!)
        }
        JsonUtils.putBoolean(map, "isSelected", isSelected)
        JsonUtils.putBoolean(map, "showTitle", showTitle)
        JsonUtils.putString(map, "title", title)
        JsonUtils.putBoolean(map, "isLockable", isLockable)
        JsonUtils.putBoolean(map, "unlocked", unlocked)
        JsonUtils.putString(map, "thumbnailUrl", thumbnailUrl)
        JsonUtils.putBoolean(map, "supportsActionMode", supportsActionMode)
        JsonUtils.putBoolean(map, "isNew", isNew)
        JsonUtils.putBoolean(map, "isPremium", this.isPremium)
        JsonUtils.putString(map, "shortId", shortId)
        JsonUtils.putBoolean(map, "showComments", showComments)
        JsonUtils.putBoolean(map, "isStub", isStub)
        JsonUtils.putLong(map, "timestamp", timestamp)
        JsonUtils.putBoolean(map, "needsLoading", needsLoading)
        return JsonObject(map)
    }

    fun toJsonString(): String {
        return JsonUtils.toJsonString(toJson())
    }

    /**
     * Uses landscapeId alone, so items that are equal always share a hash even though equals
     * compares more fields.
     */
    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeItem) return false
        // Cheap reject on differing landscapeId before the field-by-field checks.
        if (hashCode() != other.hashCode()) return false
        if (category != other.category) return false
        if (title != other.title) return false
        if (isPremium != other.isPremium) return false
        if (isNew != other.isNew) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (isStub != other.isStub) return false
        if (needsLoading != other.needsLoading) return false
        if (landscapeId != other.landscapeId) return false
        // landscapeId already matches here; when both items have info attached, the info ids
        // decide the result.
        if (landscapeInfo != null && other.landscapeInfo != null) return checkNotNull(landscapeInfo).id == checkNotNull(other.landscapeInfo).id
        return landscapeId == other.landscapeId
    }

    override fun toString(): String {
        return "LandscapeViewItem: cat=$category id=$landscapeId, unlocked=$unlocked, isStub=$isStub"
    }

    companion object {
        fun fromJsonString(jsonString: String): LandscapeItem {
            val obj = JsonUtils.parseJson(jsonString)
            return fromJson(obj)
        }

        /**
         * Throws IllegalStateException if landscapeId or category is missing. Every other key is
         * optional, and showComments defaults to true to match the field.
         */
        fun fromJson(obj: JsonElement): LandscapeItem {
            val id = checkNotNull(JsonUtils.getString(obj, "landscapeId"))
            val category = checkNotNull(JsonUtils.getString(obj, "category"))
            val item = LandscapeItem(category, id)
            item.hasNightView = JsonUtils.getBoolean(obj, "hasNightView", false)
            // Without the key, downloads stays null, mirroring toJson.
            if (JsonUtils.hasKey(obj, "downloads")) {
                item.downloads = JsonUtils.getLongOrDefault(obj, "downloads", 0)
            }
            item.isSelected = JsonUtils.getBoolean(obj, "isSelected", false)
            item.showTitle = JsonUtils.getBoolean(obj, "showTitle", false)
            item.title = JsonUtils.getString(obj, "title")
            item.isLockable = JsonUtils.getBoolean(obj, "isLockable", false)
            item.unlocked = JsonUtils.getBoolean(obj, "unlocked", false)
            item.thumbnailUrl = JsonUtils.getString(obj, "thumbnailUrl")
            item.supportsActionMode = JsonUtils.getBoolean(obj, "supportsActionMode", false)
            item.isNew = JsonUtils.getBoolean(obj, "isNew", false)
            item.isPremium = JsonUtils.getBoolean(obj, "isPremium", false)
            item.shortId = JsonUtils.getStringOrDefault(obj, "shortId", id)
            item.showComments = JsonUtils.getBoolean(obj, "showComments", true)
            item.isStub = JsonUtils.getBoolean(obj, "isStub", false)
            item.timestamp = JsonUtils.getLongOrDefault(obj, "timestamp", 0)
            item.needsLoading = JsonUtils.getBoolean(obj, "needsLoading", false)
            return item
        }
    }
}
