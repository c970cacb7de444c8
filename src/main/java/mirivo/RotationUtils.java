/*
 * Reads a landscape's default rotation from the default view of its manifest, using static methods
 * only.
 */
package mirivo;

import yo.lib.mp.model.landscape.LandscapeInfo;

abstract public class RotationUtils {
	public static final int getDefaultRotation(LandscapeInfo landscapeInfo) {
		return readRotation(landscapeInfo);
	}
	private static final int readRotation(LandscapeInfo landscapeInfo) {
		return landscapeInfo.getManifest().getDefaultView().getRotation();
	}
}
