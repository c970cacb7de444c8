/*
 * Public static, non-final integer ids and arrays; summaryVisible, 0, is the position of the
 * summaryVisible attribute within propertyViewAttrs.
 */
package app.resources2;

public abstract  class ArrayIds {
	public static int[] intArray01 = {2130969813};
	public static int[] intArray02 = {2130969813};
	public static int intValue01;
	public static int intValue02;
	public static int[] propertyViewAttrs = {yo.app.R.attr.summaryVisible};
	public static int summaryVisible = 0;
	public static int switchSummaryVisible = 0;
}
