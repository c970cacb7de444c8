/*
 * Declares reading a value from a stream, which may throw CorruptionException, writing a value to
 * a stream, and supplying a default value.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface Serializer {

    Object readFrom(InputStream inputStream, Continuation cont) throws CorruptionException;

    Object getDefaultValue();

    Object writeTo(Object obj, OutputStream outputStream, Continuation cont);
}
