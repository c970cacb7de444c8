/*
 * Declares a callback that receives the int array of results from a request.
 */
package app.storage;

public abstract class ResultCallback {
    public abstract void onResult(int[] results);
}
