package app.flow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;

/**
 * Operations on flows: each one that gives a flow is lazy, reading the source only while its
 * own iterator is read.
 */
public abstract class SequenceOpsBase {
    public static Iterable asIterable(final Flow flow) {
        return new Iterable() {
            @Override
            public Iterator iterator() {
                return flow.iterator();
            }
        };
    }

    /** The flow without its first count values. */
    public static Flow drop(final Flow flow, final int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        if (count == 0) {
            return flow;
        }
        return new Flow() {
            @Override
            public Iterator iterator() {
                Iterator it = flow.iterator();
                for (int i = 0; i < count && it.hasNext(); i++) {
                    it.next();
                }
                return it;
            }
        };
    }

    /** Each value of the flow through transform. */
    public static Flow map(final Flow flow, final Function1 transform) {
        return new Flow() {
            @Override
            public Iterator iterator() {
                final Iterator it = flow.iterator();
                return new Iterator() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Object next() {
                        if (!it.hasNext()) {
                            throw new NoSuchElementException();
                        }
                        return transform.invoke(it.next());
                    }
                };
            }
        };
    }

    public static List toList(Flow flow) {
        List result = new ArrayList();
        Iterator it = flow.iterator();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    /**
     * The values as one string: prefix, the values (each through transform when given) between
     * separators, postfix. With limit not negative, only that many values are written, then
     * truncated.
     */
    public static String joinToString(Flow flow, CharSequence separator, CharSequence prefix, CharSequence postfix,
                                      int limit, CharSequence truncated, Function1 transform) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        int count = 0;
        Iterator it = flow.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            if (++count > 1) {
                sb.append(separator);
            }
            if (limit >= 0 && count > limit) {
                sb.append(truncated);
                break;
            }
            if (transform != null) {
                sb.append((CharSequence) transform.invoke(value));
            } else if (value instanceof CharSequence) {
                sb.append((CharSequence) value);
            } else if (value instanceof Character) {
                sb.append(((Character) value).charValue());
            } else {
                sb.append(String.valueOf(value));
            }
        }
        sb.append(postfix);
        return sb.toString();
    }

    /**
     * joinToString with Kotlin's default-argument mask: each set bit (from bit 0: separator,
     * prefix, postfix, limit, truncated, transform) takes that argument's default.
     */
    public static String joinToString$default(Flow flow, CharSequence separator, CharSequence prefix, CharSequence postfix,
                                              int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return joinToString(flow, separator, prefix, postfix, limit, truncated, transform);
    }
}
