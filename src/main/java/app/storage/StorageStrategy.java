/*
 * Declares a single check that reports whether the strategy's condition is satisfied.
 */
package app.storage;

public abstract class StorageStrategy {
    public abstract boolean isSatisfied();
}
