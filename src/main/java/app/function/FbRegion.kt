package app.function

/**
 * A region of a texture atlas read from an atlas file; its fields are kept as text.
 */
interface FbRegion {
    fun getRegionName(): String
    fun getRotated(): String
    fun getAtlasName(): String
    fun getPath(): String
    fun getFrame(): String
    fun getOffset(): String
    fun name(): String
}
