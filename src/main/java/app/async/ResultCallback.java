package app.async;

/**
 * Receives the value of a Deferred once it is resolved.
 */
public interface ResultCallback {
    void accept(Object result);
}
