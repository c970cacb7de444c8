package app.storage;

public abstract class PermissionPolicy {
    public abstract boolean isGranted(Permission permission);

    public abstract boolean shouldShowRationale(Permission permission);

    /**
     * Token used to judge request results through its isGrantedResult check.
     */
    public abstract PermissionToken createResultChecker();
}
