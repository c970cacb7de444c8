/*
 * Declares a continuation-based update that takes a two-argument transform, plus a flow for
 * reading data.
 */
package app.datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.Flow;

public interface DataStoreAccess {
    Object updateData(Function2 transform, Continuation continuation);

    Flow getDataFlow();
}
