/*
 * One layout id stored as a public, mutable integer literal.
 */
package app.resources2;

public abstract  class LayoutIds {
	public static int layout00 = 2130969777;
}
