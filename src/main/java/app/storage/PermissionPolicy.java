package app.storage;

public abstract class PermissionPolicy {
    public abstract boolean isGranted(Permission permission);

    public abstract boolean shouldShowRationale(Permission permission);

    public boolean isAllowed(Permission permission) {
        return isGranted(permission);
    }

    /** Refused before: not granted, and the platform wants a rationale before asking again. */
    public boolean isDenied(Permission permission) {
        return !isGranted(permission) && shouldShowRationale(permission);
    }

    /**
     * Token used to judge request results through its isGrantedResult check.
     */
    public abstract PermissionToken createResultChecker();
}
