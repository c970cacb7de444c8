package common

/**
 * Sets of preprocessor defines that a shader is compiled with. Each call returns a new set.
 */
object ShaderDefines {
    /** The standard build of a shader: no extra defines. */
    @JvmStatic
    fun defaults(): Set<String> = emptySet()

    /** No defines at all. */
    @JvmStatic
    fun empty(): Set<String> = emptySet()

    /** The textured variant, which is the shader without the NOTEX define. */
    @JvmStatic
    fun textured(): Set<String> = emptySet()

    /** A set holding the single define [flag]. */
    @JvmStatic
    fun withFlag(flag: String): Set<String> = setOf(flag)
}
