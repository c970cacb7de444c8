package app.anim

import rs.lib.mp.task.CompositeTask

/**
 * Gathers the skeletons below [path] into one [ArmatureFactoryRegistry]: each name given to
 * [addSkeletonUrls] becomes a factory for `path/name` at the given scale. The last path segment of
 * a name that is itself a path is the factory's name.
 */
class ArmatureFactoryLoadTask(val path: String) : CompositeTask() {
    private val registry = ArmatureFactoryRegistry()

    @get:JvmName("resultValue")
    val result: ArmatureFactoryRegistry get() = registry

    fun getResult(): ArmatureFactoryRegistry = registry

    fun addSkeletonUrls(names: Array<String>, scale: Float) {
        for (n in names) {
            val url = if (n.contains("/")) n else "$path/$n"
            registry.add(ArmatureFactory(n.substringAfterLast('/'), url, scale))
        }
    }
}
