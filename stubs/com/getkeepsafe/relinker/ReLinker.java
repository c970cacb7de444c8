package com.getkeepsafe.relinker;

import android.content.Context;

/**
 * Stand-in for the ReLinker library (com.getkeepsafe.relinker:relinker), written from its one caller
 * (RsAndroidNative.loadLibrary), until the library itself is added to the build: the retry loads the
 * library by name once more and tells the listener how that went.
 */
public final class ReLinker {
    public interface LoadListener {
        void success();

        void failure(Throwable t);
    }

    private ReLinker() {
    }

    public static void loadLibrary(Context context, String library, LoadListener listener) {
        try {
            System.loadLibrary(library);
            listener.success();
        } catch (Throwable t) {
            listener.failure(t);
        }
    }
}
