/*
 * Declares one continuation-based migrate step that receives a two-argument transform.
 */
package app.datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Migration {
    Object migrate(Function2 transform, Continuation continuation);
}
