package yo.valdero.mp.core

/**
 * Thrown when a photo cannot be decoded or scaled in the memory the app has left.
 */
class NotEnoughMemoryException(message: String) : Exception(message)
