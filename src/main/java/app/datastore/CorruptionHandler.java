package app.datastore;

import androidx.datastore.core.CorruptionException;

import kotlin.coroutines.Continuation;

/**
 * Interface for handling corruption exceptions.
 */
public interface CorruptionHandler {
    /**
     * Handle corruption exception.
     *
     * @param ex           CorruptionException
     * @param continuation coroutine continuation
     * @return data from the handler
     */
    Object handleCorruption(CorruptionException ex, Continuation continuation);
}
