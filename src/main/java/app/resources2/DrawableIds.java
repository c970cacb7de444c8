/*
 * Two drawable ids held as public, mutable integer literals.
 */
package app.resources2;

public abstract  class DrawableIds {
	public static int drawable01 = 2130837507;
	public static int drawable02 = 2130837508;
}
