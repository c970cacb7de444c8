package yo.lib.mp.model.location

/**
 * Exception type that carries only a message string.
 */
class DuplicateRecentLocationException(message: String) : Exception(message)
