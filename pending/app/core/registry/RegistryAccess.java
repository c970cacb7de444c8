package app.core.registry;

/**
 * Gives access to the shared {@link Avenue} instance.
 */
public abstract class RegistryAccess {
    /**
     * Delegates to RegistryHolder, so every caller gets the same instance.
     */
    public static final Avenue getRegistry() {
        return RegistryHolder.getRegistry();
    }
}
