/*
 * Declares a check that decides from an int array of request results whether access was granted.
 */
package app.storage;

public abstract class PermissionToken {
    public abstract boolean isGrantedResult(int[] results);
}
