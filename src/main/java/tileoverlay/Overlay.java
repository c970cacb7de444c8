package tileoverlay;

/**
 * Handle for an overlay whose visibility and tile cache can be controlled after it is added.
 */
public interface Overlay {
	
	/**
	 * Clears the tile cache of this overlay.
	 */
	void clearTileCache();

	/**
	 * Returns whether the overlay is visible.
	 */
	boolean isVisible();

	/**
	 * Removes this overlay.
	 */
	void remove();

	/**
	 * Sets the visibility of this overlay.
	 */
	void setVisible(boolean visible);

}
