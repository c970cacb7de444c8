/*
 * Static entry point for flow operations; every method forwards its arguments unchanged to
 * FlowSourceBase, IteratorBase or SequenceOpsBase and returns that result.
 */
package app.flow;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class SequenceOps extends SequenceOpsBase {
  public static Flow fromSource(Function0 src) {
    return FlowSourceBase.fromSource(src);
  }

  public static Flow ofIterator(Iterator iterator) {
    return IteratorBase.ofIterator(iterator);
  }

  public static Flow constrainOnce(Flow flow) {
    return IteratorBase.constrainOnce(flow);
  }

  public static Iterable asIterable(Flow flow) {
    return SequenceOpsBase.asIterable(flow);
  }

  public static Flow drop(Flow flow, int count) {
    return SequenceOpsBase.drop(flow, count);
  }

  /**
   * The mask and handler arguments are passed through as given, like the rest.
   */
  public static String joinToString$default(Flow flow, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object handler) {
    return SequenceOpsBase.joinToString$default(flow, separator, prefix, postfix, limit, truncated, transform, mask, handler);
  }

  public static Flow map(final Flow flow, Function1 transform) {
    return SequenceOpsBase.map(flow, transform);
  }

  public static List toList(Flow flow) {
    return SequenceOpsBase.toList(flow);
  }
}
