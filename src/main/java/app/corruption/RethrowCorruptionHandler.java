/*
 * DataStore corruption handler that never recovers: it always rethrows the CorruptionException it
 * is given.
 */
package app.corruption;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;
import app.datastore.CorruptionHandler;

public final class RethrowCorruptionHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        // The helper throws before anything returns, so the checked exception reaches the caller
        // unwrapped.
        throw sneakyThrow(exception);
    }

    // Rethrows the checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
