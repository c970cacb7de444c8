/*
 * Starts Kotlin coroutines through their intercepted dispatcher and routes any failure during the
 * start into the completion continuation. Both start methods resume the intercepted continuation
 * with Unit through resumeCancellableWith. If that throws, resumeWithFailure resumes completion
 * with a failure result and then rethrows the same throwable unchecked via sneakyThrow. The
 * $default variant follows the Kotlin default-argument convention, where bit 4 of mask means
 * onCancellation was omitted.
 */
package app.coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.internal.DispatchedContinuationKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStarter {

private static final void resumeWithFailure(Continuation completion, Throwable th) {
    try {
        Result.Companion companion = Result.Companion;
        completion.resumeWith(ResultKt.createFailure(th));

        // After the failure is reported, the original throwable is rethrown so the caller still
        // sees it.
        throw th;
    } catch (Throwable throwable) {
        throw sneakyThrow(throwable);
    }
}

public static final void startCoroutineCatching(Continuation continuation, Continuation completion) {
    try {
        Continuation intercepted = IntrinsicsKt.intercepted(continuation);
        Result.Companion companion = Result.Companion;
        DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
    } catch (Throwable th) {
        resumeWithFailure(completion, th);
    }
}

public static final void startCoroutineCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
    try {
        Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
        Result.Companion companion = Result.Companion;

        DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
    } catch (Throwable th) {
        resumeWithFailure(completion, th);
    }
}

public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object ignored) {
    // Only bit 4 is tested, so mask 6, for example, also sets onCancellation to null.
    if ((mask & 4) != 0) {
        onCancellation = null;
    }
    startCoroutineCancellable(block, receiver, completion, onCancellation);
}

// Rethrows any throwable without having to declare it.
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
}
}
