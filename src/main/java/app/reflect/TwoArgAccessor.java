/*
 * A two-argument callable whose getName returns the nested Setter, which is itself a two-argument
 * function member.
 */
package app.reflect;

import kotlin.jvm.functions.Function2;

public interface TwoArgAccessor extends CallableBase, Function2 {
    Setter getName();
    Object get(Object input, Object value);

    interface Setter extends FunctionMember, Function2 {
    }
}
