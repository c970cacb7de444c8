/*
 * Android-side error type that extends RsError and is built with a null message.
 */
package rs.lib.android.util;

import rs.lib.mp.RsError;

public class RsAndroidError extends RsError {
    protected RsAndroidError() {
        super((String) null);
    }
}
