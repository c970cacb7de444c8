package app.flow;

import java.util.Iterator;

/**
 * A lazily computed series of values, read through a new iterator each time (unless the flow
 * is constrained to be read once).
 */
public interface Flow {
    Iterator iterator();
}
