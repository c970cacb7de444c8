/*
 * A one-argument callable whose getName returns the nested Getter function type.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

public interface OneArgAccessor extends CallableBase, Function1 {
    Getter getName();
    Object get(Object input);

    interface Getter extends FunctionMember, Function1 {
    }
}
