package app.core.registry;

import g3.k0_2;

/**
 * Holds Avenue object.
 */
public abstract class RegistryHolder {
    private static final Avenue registry;

    static {
        // Runs once when the class loads, so all callers share one registry.
        registry = new AvenueImpl(k0_2.g(), k0_2.g(), k0_2.g(), k0_2.g(), k0_2.g());
    }

    /**
     * Returns the shared registry instance.
     *
     * @return registry object
     */
    public static final Avenue getRegistry() {
        return registry;
    }
}
