/*
 * Maps string ids to factory functions that create a Landscape, kept in insertion order; lookups
 * of an unknown id return null.
 */
package landscape2

import rs.lib.mp.event.EventDispatcher

class LandscapeBuilderRegistry {
    private val changeEvent = EventDispatcher()
    private val builders = LinkedHashMap<String, () -> Landscape>()

    fun getBuilder(id: String): (() -> Landscape)? {
        return builders[id]
    }

    fun registerBuilder(id: String, builder: () -> Landscape) {
        // Registering an id that is already present replaces its factory.
        builders[id] = builder
    }

    companion object {
        private val defaultId: String = "photo"
    }
}
