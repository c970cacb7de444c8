/*
 * Callback told when a tile's data arrives and when a tile key is removed.
 */
package app.tilecache;

import radar.tiles.TileParams;

public interface TileListener {
	void onTileLoaded(TileData result);
	void onTileRemoved(TileParams key);
}
