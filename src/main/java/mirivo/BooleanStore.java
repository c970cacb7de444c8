/*
 * Contract for reading a boolean by key, with a fallback value, and for storing one.
 */
package mirivo;

public interface BooleanStore {
    boolean getBoolean(String key, boolean defaultValue);

    void putBoolean(String key, boolean value);
}
