/*
 * A Serializer that also reports serializers for its children and type parameters. Defaults
 * returns the shared empty array for either and ignores its argument.
 */
package app.serialization;

import app.datastore.Serializer;

public interface GenericSerializer extends Serializer {

    Serializer[] childSerializers();

    Serializer[] typeParametersSerializers();

    public abstract class Defaults {

        public static Serializer[] defaultSerializers(GenericSerializer genericSerializer) { 
            return EmptySerializers.EMPTY_SERIALIZERS;
        }
     
    }
}
