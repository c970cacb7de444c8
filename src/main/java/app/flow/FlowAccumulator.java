/*
 * Base for collectors that consume a Flow's iterator through a Kotlin continuation.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

public abstract class FlowAccumulator {
    public FlowAccumulator() {}

    public abstract Object accumulate(Iterator iterator, Continuation continuation);

    public abstract Object process(Object item, Continuation continuation);

    /**
     * If accumulate suspends, the COROUTINE_SUSPENDED marker is passed back; any other result is
     * replaced by Unit.
     */
    public final Object collect(Flow flow, Continuation continuation) {
        Object accumulated = accumulate(flow.iterator(), continuation);
        Object result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return accumulated == result ? accumulated : Unit.INSTANCE;
    }
}
