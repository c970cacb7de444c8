package app.function

/**
 * A named node of a display object read from an armature file: a type, a value and extra text.
 */
interface FbNode {
    fun getName(): String
    fun getType(): String
    fun getValue(): String
    fun getExtra(): String
}
