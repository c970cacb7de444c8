/*
 * Mutable static timing values in milliseconds; each starts at ten seconds except elapsedMillis,
 * which starts at zero.
 */
package app.download;

public final class Limits {
    public static final Limits INSTANCE = new Limits();
    public static long timeoutMillis = 10000;
    public static long retryDelayMillis = 10000;
    public static long maxWaitMillis = 10000;
    public static long elapsedMillis = 0;

    private Limits() {
    }
}
