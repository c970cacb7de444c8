/*
 * Builds a name-to-rectangle table from an FbAtlas once, in the constructor, and later hands out
 * TextureRegion or TextureBitmap objects made from those rectangles and the one texture passed in.
 * Every lookup makes a new wrapper, so callers never share instances. dispose releases the texture
 * that all of them were created from.
 */
package rs.lib.mp.pixi

import app.function.FbAtlas
import app.core.LogFlags

open class AtlasRegionMap(
    @JvmField val texture: Texture,
    atlas: FbAtlas,
    yOffset: Int,
) {
    /**
     * Keeps the atlas order. If two entries share a name, the later one replaces the earlier
     * bounds.
     */
    private var regions: MutableMap<String, Rectangle> = LinkedHashMap()

    init {
        val count = atlas.getRegionCount()
        for (index in 0 until count) {
            val entry = atlas.getRegion(index)
            val name = entry.name()
            // Each field is parsed with parseIntOrZero, so a missing or non-numeric value becomes
            // 0. Only the second coordinate is shifted by yOffset: for example, a value "10" with
            // yOffset 4 gives 14.
            val bounds = Rectangle(
                parseIntOrZero(entry.getRegionName()).toFloat(),
                parseIntOrZero(entry.getRotated()).toFloat() + yOffset,
                parseIntOrZero(entry.getAtlasName()).toFloat(),
                parseIntOrZero(entry.getPath()).toFloat()
            )
            entry.getFrame()
            entry.getOffset()
            regions[name] = bounds
        }
    }

    /**
     * This can only reach the null error when LogFlags.beta is off, because in beta mode getRegion
     * throws first.
     */
    fun requireImage(name: String): TextureBitmap = getImage(name) ?: error("Required value was null.")

    fun getImage(name: String): TextureBitmap? {
        val region = getRegion(name) ?: return null
        val image = TextureBitmap(region)
        image.name = name
        return image
    }

    fun requireRegion(name: String): TextureRegion = getRegion(name) ?: error("Required value was null.")

    /**
     * A missing name throws in beta builds and returns null otherwise.
     */
    fun getRegion(name: String): TextureRegion? {
        val bounds = regions[name]
        if (bounds == null) {
            if (LogFlags.beta) {
                throw RuntimeException("BETA, region not found, name=$name")
            }
            return null
        }
        return TextureRegion(texture, bounds)
    }

    /**
     * When a list is passed, matching regions are appended to it and also returned in a new array.
     * Names are visited in getRegionNames order, so regions come out sorted ignoring case.
     */
    fun createTextures(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val out = list ?: ArrayList<TextureRegion>()
        for (s in getRegionNames(prefix)) {
            val region = getRegion(s)
            if (region != null) out.add(region)
        }
        return out.toTypedArray()
    }

    fun dispose() {
        texture.dispose()
    }

    /**
     * indexOf(prefix) == 0 keeps the names that start with prefix, so an empty prefix keeps them
     * all. The result is sorted ignoring case: for example, "walk_b", "Walk_a" becomes "Walk_a",
     * "walk_b".
     */
    fun getRegionNames(prefix: String): List<String> {
        val list: MutableList<String> = ArrayList()
        for (s in regions.keys) {
            if (s.indexOf(prefix) == 0) {
                list.add(s)
            }
        }
        list.sortWith(CaseInsensitiveComparator())
        return list
    }

    fun findBounds(name: String): Rectangle? = regions[name]

    fun getTexture(): Texture = texture

    /**
     * Null or empty text gives 0 without parsing. Text such as "12a" also gives 0, because the
     * NumberFormatException is swallowed and i keeps its starting value.
     */
    fun parseIntOrZero(s: String?): Int {
        var i = 0
        if (s == null || "" == s) {
            return 0
        }
        try {
            i = Integer.parseInt(s)
        } catch (e: NumberFormatException) {
        }
        return i
    }

    /**
     * Orders nulls before any string and compares the rest ignoring case.
     */
    private class CaseInsensitiveComparator : Comparator<String?> {
        fun compareStrings(first: String?, second: String?): Int {
            if (first == null && second == null) {
                return 0
            }
            if (first == null) {
                return -1
            }
            if (second == null) {
                return 1
            }
            return first.compareTo(second, ignoreCase = true)
        }

        override fun compare(first: String?, second: String?): Int {
            return compareStrings(first, second)
        }
    }
}
