/*
 * Callbacks for the start of a transfer, its progress out of a total, and its completion.
 */
package app.download;

public interface ProgressListener {
    void onComplete();

    void onProgress(long download, long total);

    void onStart();
}
