package app.flow;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Flows over iterators: ofIterator reads a given iterator (so it can be read once only), and
 * constrainOnce lets any flow be read once only.
 */
public abstract class IteratorBase {
    public static Flow ofIterator(final Iterator iterator) {
        return constrainOnce(new Flow() {
            @Override
            public Iterator iterator() {
                return iterator;
            }
        });
    }

    /** A second iterator() call on the result throws IllegalStateException. */
    public static Flow constrainOnce(Flow flow) {
        final AtomicReference<Flow> source = new AtomicReference<>(flow);
        return new Flow() {
            @Override
            public Iterator iterator() {
                Flow f = source.getAndSet(null);
                if (f == null) {
                    throw new IllegalStateException("This flow can be consumed only once.");
                }
                return f.iterator();
            }
        };
    }
}
