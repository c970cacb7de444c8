/*
 * Holds the description of one landscape read from JSON: its type, name, versions, pan limits,
 * per-orientation pivot and undisclosed size, optional UI and action descriptors, and a list of
 * views whose first entry is the default view. deserialize parses a string, fills the fields
 * through readJson and then seals the object. writeJson and serializeToString produce the matching
 * JSON and leave out values equal to their read defaults. Many accessors call assertThread, and
 * the setters also call assertSeal from ThreadProtected. Views and orientation infos are
 * registered as inter-thread children when attached and unregistered when replaced.
 */
package yo.lib.mp.model.landscape

import gl.particles.Vector2
import math.MathUtils
import app.telemetry.CrashReporting
import json.JsonCasts
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.Point2
import rs.lib.mp.thread.ThreadProtected

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import yo.lib.mp.model.landscape.ui.LandscapeActions
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

class LandscapeManifest : ThreadProtected() {
    val views: List<LandscapeViewManifest>
        get() = _views

    /**
     * The constructor and readJson each leave at least one view here; defaultView and writeJson
     * read index 0 and fail on an empty list.
     */
    private val _views = ArrayList<LandscapeViewManifest>()

    /**
     * Slots for orientation code 2 (landscape) and code 1 (portrait) as used by getOrientationInfo
     * and setOrientationInfo. Each is null when the JSON has no such node or readOrientationJson
     * rejected it.
     */
    private var landscapeInfo: OrientationInfo? = null
    private var portraitInfo: OrientationInfo? = null

    var isPublishingAllowed = false

    var version: Int = 1
        private set

    /**
     * A new manifest starts at CURRENT_FORMAT_VERSION (2), while readJson falls back to 1 when the
     * key is missing. writeJson omits the key only for 1, so a new manifest writes formatVersion
     * 2.
     */
    var formatVersion: Int = CURRENT_FORMAT_VERSION
        private set

    var actions: LandscapeActions? = null
        get() {
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }

    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }

    var propertiesUi: LandscapePropertiesUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    @JvmField
    var coverId: String? = null

    /**
     * NaN when the JSON lacks the key; copy and writeJson pass the value on as it is.
     */
    var yMinPan = Float.NaN

    var yMaxPan = Float.NaN

    var toOverlayCopyrightBar = false

    @JvmField
    var isPanDownAllowed = true

    /**
     * The default view is attached with thread protection switched off, so views[0] exists before
     * readJson or copy replace the list.
     */
    init {
        isThreadProtected = false
        addView(LandscapeViewManifest(this))
        isThreadProtected = true
    }

    /**
     * Returns null when path holds no array, which leaves actions unset; otherwise the array goes
     * to LandscapeActions.readJson.
     */
    private fun readActions(node: JsonObject, path: String): LandscapeActions? {
        assertThread();
        val list = JsonUtils.getArray(node, path);
        var result: LandscapeActions? = null

        if (list != null) {
            result = LandscapeActions();
            result.readJson(list)
        }

        return result;
    }

    /**
     * Returns null when path has no node. Pivot x and y are read as integers, each defaulting to
     * 0.
     */
    private fun readOrientationJson(node: JsonObject, path: String): OrientationInfo? {
        assertThread();
        val orientationNode: JsonElement = JsonUtils.getByPath(node, path) ?: return null;
        val pivotNode = JsonUtils.getByPath(orientationNode, "pivot")
        val orientationInfo = OrientationInfo()
        val pivot = Vector2(
                JsonUtils.getIntOrDefault(pivotNode, "x", 0).toFloat(),
                JsonUtils.getIntOrDefault(pivotNode, "y", 0).toFloat()
        )
        orientationInfo.pivot = pivot;
        val undisclosedSizeNode = JsonUtils.getByPath(orientationNode, KEY_UNDISCLOSED_SIZE);
        val undisclosedSize = Point2()
        // An undisclosedSize node without a width is reported to CrashReporting, and the whole
        // orientation is dropped by returning null. Otherwise width and height go through
        // MathUtils.toIntRoundedFloat and back to Float.
        if (undisclosedSizeNode != null &&
                !JsonUtils.hasKey(undisclosedSizeNode, KEY_WIDTH)
        ) {
            CrashReporting.instance.report(IllegalStateException("width missing"))
            return null
        }
        undisclosedSize.x = MathUtils.toIntRoundedFloat(JsonUtils.getFloat(undisclosedSizeNode, KEY_WIDTH)).toFloat()
        undisclosedSize.y = MathUtils.toIntRoundedFloat(JsonUtils.getFloat(undisclosedSizeNode, KEY_HEIGHT)).toFloat()
        orientationInfo.undisclosedSize = undisclosedSize
        return orientationInfo
    }

    /**
     * Same pattern as readActions: no array at path gives null.
     */
    private fun readPropertiesUi(node: JsonObject, path: String): LandscapePropertiesUi? {
        assertThread();

        val list = JsonUtils.getArray(node, path);
        var propertiesUi: LandscapePropertiesUi? = null

        if (list != null) {
            propertiesUi = LandscapePropertiesUi();
            propertiesUi.readJson(list)
        }

        return propertiesUi;
    }

    /**
     * Same pattern as readActions, for the surprise menu.
     */
    private fun readSurpriseMenuUi(node: JsonObject, path: String): LandscapeSurpriseMenuUi? {
        assertThread();

        val list = JsonUtils.getArray(node, path);
        var menuUi: LandscapeSurpriseMenuUi? = null

        if (list != null) {
            menuUi = LandscapeSurpriseMenuUi();
            menuUi.readJson(list)
        }

        return menuUi;
    }

    /**
     * Unregisters the previous info as an inter-thread child before registering the new one, so
     * only the current info stays attached; null clears the slot.
     */
    private fun setLandscapeInfo(landscapeInfo: OrientationInfo?) {
        assertSeal()
        assertThread()
        val oldInfo = this.landscapeInfo
        if (oldInfo != null) {
            removeInterThreadChild(oldInfo)
        }
        if (landscapeInfo != null) {
            addInterThreadChild(landscapeInfo)
        }
        this.landscapeInfo = landscapeInfo
    }

    /**
     * Mirror of setLandscapeInfo for the portrait slot.
     */
    private fun setPortraitInfo(portraitInfo: OrientationInfo?) {
        assertSeal()
        assertThread()
        val oldInfo = this.portraitInfo
        if (oldInfo != null) {
            removeInterThreadChild(oldInfo)
        }
        if (portraitInfo != null) {
            addInterThreadChild(portraitInfo)
        }
        this.portraitInfo = portraitInfo
    }

    /**
     * Writes the info under name as pivot x and y and undisclosedSize width and height, each
     * passed through MathUtils.toIntRoundedFloat. A NaN width throws RuntimeException.
     */
    private fun writeOrientationJson(info: OrientationInfo, map: MutableMap<String, JsonElement>, name: String) {
        assertThread();
        val orientationMap = JsonUtils.putNewObject(map, name);
        val pivotMap = JsonUtils.putNewObject(orientationMap, "pivot");
        JsonUtils.putInt(pivotMap, "x", MathUtils.toIntRoundedFloat(info.pivot.values().get(0)));
        JsonUtils.putInt(pivotMap, "y", MathUtils.toIntRoundedFloat(info.pivot.values().get(1)));
        if (info.undisclosedSize.x.isNaN()) {
            throw RuntimeException("width missing");
        }
        val sizeNode = JsonUtils.putNewObject(orientationMap, KEY_UNDISCLOSED_SIZE);
        JsonUtils.putInt(sizeNode, KEY_WIDTH, MathUtils.toIntRoundedFloat(info.undisclosedSize.x));
        JsonUtils.putInt(sizeNode, KEY_HEIGHT, MathUtils.toIntRoundedFloat(info.undisclosedSize.y));
    }

    /**
     * Appends to views and registers the view as an inter-thread child.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /**
     * Unregisters every view before emptying the list; defaultView fails until a view is added
     * again.
     */
    fun clearViews() {
        for (view in _views) {
            removeInterThreadChild(view)
        }
        _views.clear()
    }

    /**
     * Scalar fields are copied by value, and the UI descriptors and actions are shared references.
     * Orientation infos are deep-copied, and each view is copied with result as its parent.
     * clearViews drops the default view the constructor added before the copies go in, so
     * result.views has the same count as views.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = isPublishingAllowed
        result.version = version
        result.formatVersion = formatVersion
        result.type = type
        result.name = name
        result.isPanDownAllowed = isPanDownAllowed
        result.yMinPan = yMinPan
        result.yMaxPan = yMaxPan
        result.toOverlayCopyrightBar = toOverlayCopyrightBar
        result.coverId = coverId
        result.propertiesUi = propertiesUi
        result.surpriseMenuUi = surpriseMenuUi
        result.actions = actions
        result.setPortraitInfo(if (portraitInfo == null) null else portraitInfo!!.copy())
        result.setLandscapeInfo(if (landscapeInfo == null) null else landscapeInfo!!.copy())
        result.clearViews()
        for (view in views) {
            result.addView(view.copy(result))
        }
        return result
    }

    /**
     * readJson has to run before seal, since it assigns through setters that call assertSeal.
     */
    fun deserialize(string: String) {
        val root = JsonCasts.asJsonObject(JsonUtils.parseJson(string))
        readJson(root)
        seal()
    }

    val defaultView: LandscapeViewManifest
        get() = views[0]

    /**
     * Orientation code 1 selects portrait and 2 selects landscape; any other value throws
     * IllegalArgumentException.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
            else -> {
                throw IllegalArgumentException("orientation=$orientation")
            }
        }
    }

    fun hasView(viewId: String): Boolean {
        assertThread();
        for (view in views) {
            if (view.id == viewId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Missing keys fall back to defaults: type "picture", version and formatVersion 1,
     * allowPublish and overlayCopyrightBar false, panDown true, and pan limits NaN.
     */
    fun readJson(node: JsonObject) {
        assertThread();
        val manifest = this
        val type = JsonUtils.getString(node, "type") ?: "picture"
        manifest.isPublishingAllowed = JsonUtils.getBoolean(node, "allowPublish", false)
        val name = JsonUtils.getString(node, "name")
        manifest.name = name
        manifest.type = type
        manifest.version = JsonUtils.getIntOrDefault(node, "version", 1)
        this.formatVersion = JsonUtils.getIntOrDefault(node, "formatVersion", 1)
        this.toOverlayCopyrightBar = JsonUtils.getBoolean(node, "overlayCopyrightBar", false)
        this.isPanDownAllowed = JsonUtils.getBoolean(node, "panDown", true)
        this.yMinPan = JsonUtils.getFloatOrDefault(node, "yMinPan", Float.NaN)
        this.yMaxPan = JsonUtils.getFloatOrDefault(node, "yMaxPan", Float.NaN)
        this.setPortraitInfo(readOrientationJson(node, "portrait"))
        this.setLandscapeInfo(readOrientationJson(node, "landscape"))
        this.propertiesUi = readPropertiesUi(node, "propertiesUi")
        this.surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        this.actions = readActions(node, "actions")
        // Replaces the constructor's default view. The root node itself is read as the first view
        // without reading an id, then each object in the "views" array becomes another view
        // carrying its "id".
        this.clearViews()
        run {
            val view = LandscapeViewManifest(this)
            view.readJson(node)
            this.addView(view)
        }
        var viewArrayNode = JsonUtils.getArray(node, "views")
        if (viewArrayNode != null) {
            for (viewElement in viewArrayNode) {
                val viewNode = JsonCasts.asJsonObject(viewElement)
                val view = LandscapeViewManifest(this)
                view.id = JsonUtils.getString(viewNode, "id")
                view.readJson(viewNode)
                this.addView(view)
            }
        }
        if (this.views.isEmpty()) {
            throw IllegalStateException("myViews size is 0")
        }
    }

    /**
     * Clears both orientation slots through the private setters, which also unregister the old
     * infos.
     */
    fun resetDisplayModeParams() {
        assertThread()
        setLandscapeInfo(null)
        setPortraitInfo(null)
    }

    /**
     * Writes into an insertion-ordered map, so keys come out in the order writeJson puts them.
     */
    fun serializeToString(): String {
        val map: MutableMap<String, JsonElement> = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Uses the same codes as getOrientationInfo; the info previously in that slot is unregistered
     * as an inter-thread child.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> this.setPortraitInfo(info)
            2 -> this.setLandscapeInfo(info)
            else -> {
                throw IllegalArgumentException("orientation=$orientation")
            }
        }
    }

    override fun toString(): String {
        assertThread()
        val map: MutableMap<String, JsonElement> = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    /**
     * Inverse of readJson. The putIfChanged calls leave out keys whose value equals the default
     * readJson would use, while type, name and both pan limits are always passed to putString or
     * putFloat.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread();
        val manifest = this
        JsonUtils.putBooleanIfChanged(map, "allowPublish", isPublishingAllowed, false)
        JsonUtils.putIntIfChanged(map, "version", version, 1)
        // Omitted only when it is 1, the value a missing key reads back as.
        JsonUtils.putIntIfChanged(map, "formatVersion", formatVersion, 1)
        JsonUtils.putString(map, "type", this.type)
        JsonUtils.putString(map, "name", manifest.name)
        JsonUtils.putBooleanIfChanged(map, "overlayCopyrightBar", this.toOverlayCopyrightBar, false)
        JsonUtils.putBooleanIfChanged(map, "panDown", this.isPanDownAllowed, true)
        JsonUtils.putFloat(map, "yMinPan", this.yMinPan)
        JsonUtils.putFloat(map, "yMaxPan", this.yMaxPan)
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo!!, map, "portrait")
        }
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo!!, map, "landscape")
        }
        // The default view goes into the root node; the other views go to the "views" array with
        // their ids, as deserialize reads them.
        views[0].writeJson(map)
        if (views.size > 1) {
            JsonUtils.putArray(map, "views", JsonArray(views.drop(1).map { view ->
                val viewMap = LinkedHashMap<String, JsonElement>()
                JsonUtils.putString(viewMap, "id", view.id)
                view.writeJson(viewMap)
                JsonObject(viewMap)
            }))
        }
    }

    companion object {
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_HEIGHT = "height"
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
    }


    /**
     * Pivot and undisclosed size of the landscape for one screen orientation. Both are lateinit,
     * so reading either before it is set throws UninitializedPropertyAccessException.
     */
    class OrientationInfo : ThreadProtected() {
        private lateinit var _pivot: Vector2

        private lateinit var _undisclosedSize: Point2

        /**
         * @return the pivot
         */
        /**
         * @param value the pivot to set
         */
        var pivot: Vector2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread();
                assertSeal();
                _pivot = value
            }


        /**
         * @return the undisclosedSize
         */
        /**
         * @param value the undisclosedSize to set
         */
        var undisclosedSize: Point2
            get() {
                assertThread();
                return _undisclosedSize;
            }
            set(value) {
                assertThread();
                assertSeal();
                _undisclosedSize = value;
            }

        /**
         * Copies only the fields that are set, each into a new Vector2 or Point2, so later changes
         * to the copy's objects leave this one alone.
         */
        fun copy(): OrientationInfo {
            val info = OrientationInfo()
            if (::_pivot.isInitialized) {
                val pivotCopy = Vector2()
                info._pivot = pivotCopy
                pivotCopy.set(_pivot)
            }
            if (::_undisclosedSize.isInitialized) {
                val sizeCopy = Point2()
                info._undisclosedSize = sizeCopy
                sizeCopy.copyFrom(_undisclosedSize)
            }
            return info
        }

        /**
         * Compares pivot x and y, then undisclosed height and width, each after
         * MathUtils.toIntRoundedFloat, so values that map to the same Int count as equal. Both
         * objects need pivot and undisclosedSize set, since the getters are read.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is OrientationInfo) {
                return false
            }
            if (this === other) {
                return true
            }
            if (MathUtils.toIntRoundedFloat(pivot.values()[0]) != MathUtils.toIntRoundedFloat(other.pivot.values()[0])
                || MathUtils.toIntRoundedFloat(pivot.values()[1]) != MathUtils.toIntRoundedFloat(other.pivot.values()[1])
            ) {
                return false
            }
            return MathUtils.toIntRoundedFloat(undisclosedSize.y) == MathUtils.toIntRoundedFloat(other.undisclosedSize.y)
                    && MathUtils.toIntRoundedFloat(undisclosedSize.x) == MathUtils.toIntRoundedFloat(other.undisclosedSize.x)
        }

        override fun hashCode(): Int {
            return pivot.hashCode() * 31 + undisclosedSize.hashCode()
        }
    }
}
