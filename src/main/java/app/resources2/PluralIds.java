/*
 * Five plurals ids held as public, mutable integer literals, ascending in value.
 */
package app.resources2;

public abstract  class PluralIds {
	public static int plural01 = 2131689477;
	public static int plural02 = 2131689479;
	public static int plural03 = 2131689481;
	public static int plural04 = 2131689483;
	public static int plural05 = 2131689484;
}
