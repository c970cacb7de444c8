package app.function

/**
 * Builds the wrapper of one kind of object (atlas, display object, armature) from the data read
 * from its file; FbDobRegistry keeps one per kind.
 */
interface FbObjectFactory {
    fun create(data: Any): NativeWrapper
}
