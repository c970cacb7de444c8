package app.corruption;

import y.CorruptionHandler;

/**
 * Common base for corruption handlers; it adds nothing to the interface.
 */
public abstract class BaseCorruptionHandler implements CorruptionHandler {
}
