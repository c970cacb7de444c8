package app.flow;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;

/**
 * Flows whose iterators come from a source function: each iterator() call asks the source for
 * a new iterator, so the flow can be read again.
 */
public abstract class FlowSourceBase {
    public static Flow fromSource(final Function0 source) {
        return new Flow() {
            @Override
            public Iterator iterator() {
                return (Iterator) source.invoke();
            }
        };
    }
}
