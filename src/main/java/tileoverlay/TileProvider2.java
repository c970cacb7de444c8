package tileoverlay;

/**
 * Provides tile image data for a given x, y and zoom level.
 */
public interface TileProvider2 {
	
	/**
	 * Returns the image bytes for the tile at column x, row y and the given zoom level.
	 */
	byte[] getTile(int x, int y, int zoom);
	
	/**
	 * Releases the resources held by this provider.
	 */
	void dispose();
}
