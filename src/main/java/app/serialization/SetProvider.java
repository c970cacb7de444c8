/*
 * Single-method contract for anything that can report its set of keys.
 */
package app.serialization;

import java.util.Set;

public interface SetProvider {

    Set keys();
}
