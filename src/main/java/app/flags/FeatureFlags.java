package app.flags;

import permissions.PermissionUtils;

/**
 * Single shared flag whose answer is delegated to PermissionUtils on each call.
 */
public final class FeatureFlags {

  public static final FeatureFlags INSTANCE = new FeatureFlags();

  private FeatureFlags() {
  }

  /**
   * Not cached: every call asks PermissionUtils again, so the result tracks the current grant.
   */
  public final boolean isEnabled() {
    return PermissionUtils.instance.isGranted();
  }

  /**
   * Geo location is allowed while the same grant is held.
   */
  public final boolean isGeoLocationAllowed() {
    return isEnabled();
  }
}
