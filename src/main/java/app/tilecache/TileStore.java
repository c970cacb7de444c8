/*
 * Storage for tiles by key: fetch a tile, insert one from its data alone, and remove one.
 */
package app.tilecache;

import radar.tiles.TileParams;

public interface TileStore {
	TileData getTile(TileParams key);
	void putTile(TileData tileData);
	void removeTile(TileParams key);
}
