/*
 * Holds one shared zero-length Serializer array that callers reuse as an empty result.
 */
package app.serialization;

import app.datastore.Serializer;

public abstract class EmptySerializers {

    public static final Serializer[] EMPTY_SERIALIZERS = new Serializer[0];
}
