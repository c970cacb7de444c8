package app.anim

import display.Armature

/**
 * Makes [ArmatureInstance]s from the armatures of one skeleton file, read from [url] at [scale].
 */
class ArmatureFactory(val name: String, val url: String, val scale: Float) {
    /** Whether the skeleton is read from its flat-buffer form rather than from JSON. */
    var useFlatBuffers = false

    /** Whether armatures made here play their bones' transform timelines. */
    var transformEnabled = false

    val armatures = ArrayList<Armature>()

    fun addArmature(armature: Armature) {
        armatures.add(armature)
    }

    fun findArmature(name: String): Armature? = armatures.firstOrNull { it.name == name }

    /** Throws when the skeleton holds no armature of that name. */
    fun create(name: String): ArmatureInstance {
        val data = findArmature(name) ?: error("Armature not found: $name in ${this.name}")
        return ArmatureInstance(data)
    }
}
