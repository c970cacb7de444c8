/*
 * Function that takes an object and an Environment and returns a transformed object.
 */
package app.transform;

import environment.Environment;

public interface Transformer {
    Object apply(Object obj, Environment environment);
}
