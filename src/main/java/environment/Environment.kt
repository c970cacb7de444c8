package environment

/**
 * The surroundings a [app.transform.Transformer] maps objects within. Its callers use it only as
 * a type, so it holds nothing yet.
 */
open class Environment
