package app.anim

import rs.lib.mp.pixi.SpriteTree

/** The armature factories of a scene, one for each skeleton name. */
class ArmatureFactoryRegistry {
    private val factories = LinkedHashMap<String, ArmatureFactory>()

    val names: Set<String> get() = factories.keys

    /** The textures the armatures of these skeletons draw with; set once the scene's sprite tree has loaded. */
    var spriteTree: SpriteTree? = null

    fun add(factory: ArmatureFactory) {
        factories[factory.name] = factory
    }

    fun findFactory(name: String): ArmatureFactory? = factories[name]

    /** Throws when no skeleton of that name was added. */
    fun getArmatureFactory(name: String): ArmatureFactory =
        factories[name] ?: error("Armature factory not found: $name")

    fun getFactory(name: String): ArmatureFactory = getArmatureFactory(name)

    fun reset() {
        factories.clear()
    }
}
