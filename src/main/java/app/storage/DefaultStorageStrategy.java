package app.storage;

/**
 * Strategy whose isSatisfied check returns true without inspecting anything.
 */
public final class DefaultStorageStrategy extends StorageStrategy {
    @Override
    public boolean isSatisfied() {
        // Default implementation - always satisfied
        return true;
    }
}
