/*
 * Four tile load states, default through error, plus a Kotlin EnumEntries list built from
 * values().
 */
package app.tilecache;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TileState {
	STATE_DEFAULT,
	STATE_LOADING,
	STATE_LOADED,
	STATE_ERROR
	;
	
	
	private static final EnumEntries lookup = EnumEntriesKt.enumEntries(TileState.values());
}
