/*
 * Abstract CorruptionHandler base that declares no members of its own.
 */
package app.corruption;

import app.datastore.CorruptionHandler;

public abstract class BaseCorruptionHandler implements CorruptionHandler {
}
