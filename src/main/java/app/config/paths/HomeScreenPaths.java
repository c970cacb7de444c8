/*
 * Supplies fixed folder lists for home-screen input and output; each getter returns the same
 * shared static array, so callers must not modify it.
 */
package app.config.paths;

public final class HomeScreenPaths {
	private static final String[] outFolders = new String[] {"home_out/default"};
	private static final String[] inFolders = new String[] {"home_in/default"};
	public static final HomeScreenPaths instance = new HomeScreenPaths();

	public final String[] getInFolders() {
		return inFolders;
	}

	public final String[] getOutFolders() {
		return outFolders;
	}

	private HomeScreenPaths() {}
}
