package app.storage;

public abstract class PermissionPolicy {
    public abstract boolean isGranted(Permission permission);

    public abstract boolean canRequest(Permission permission);

    /**
     * Token used to judge request results through its isAllGranted check.
     */
    public abstract PermissionToken getToken();
}
