/*
 * Contract for a result that arrives later, read by a callback or by a blocking get.
 */
package app.async;

public interface Deferred {
    void addListener(ResultCallback resultCallback);

    Object get();
}
