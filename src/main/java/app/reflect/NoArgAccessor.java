/*
 * A callable that is also a no-argument function and returns its value from get.
 */
package app.reflect;

import kotlin.jvm.functions.Function0;

public interface NoArgAccessor extends CallableBase, Function0 {
    Object get();
}
