/*
 * Derives a tile key at another scale and combines a key with tile data.
 */
package app.tilecache;

import radar.tiles.TileParams;

public interface TileMapper {
	TileParams scaleKey(TileParams key, int amount);
	TileData applyTile(TileParams key, TileData tileData);
}
