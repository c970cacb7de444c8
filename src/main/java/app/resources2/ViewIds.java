/*
 * View ids: named fields reference yo.app.R.id, while numbered fields view01 through view33 hold
 * integer literals. Every field is public static and non-final, so none is a compile-time constant
 * and any can be reassigned.
 */
package app.resources2;

public abstract  class ViewIds {
	public static int skyTop = yo.app.R.id.sky_top;
	public static int skyBottom = yo.app.R.id.sky_bottom;
	public static int gradientTop = yo.app.R.id.gradient_top;
	public static int gradientBottom = yo.app.R.id.gradient_bottom;
	/**
	 * view27 to view33 come first in the source but carry the largest values; within each run of
	 * literals the values ascend, from view27 to view33 and from view01 to view26.
	 */
	public static int view27 = 2131362798;
	public static int view28 = 2131362837;
	public static int view29 = 2131362842;
	public static int view30 = 2131362871;
	public static int view31 = 2131362908;
	public static int view32 = 2131362923;
	public static int view33 = 2131362967;
	public static int view01 = 2131361815;
	public static int view02 = 2131361894;
	public static int view03 = 2131361907;
	public static int view04 = 2131361938;
	public static int view05 = 2131361939;
	public static int view06 = 2131361976;
	public static int view07 = 2131361986;
	public static int view08 = 2131362229;
	public static int view09 = 2131362300;
	public static int view10 = 2131362311;
	public static int view11 = 2131362327;
	public static int view12 = 2131362328;
	public static int view13 = 2131362409;
	public static int view14 = 2131362413;
	public static int view15 = 2131362447;
	public static int view16 = 2131362462;
	public static int view17 = 2131362466;
	public static int view18 = 2131362511;
	public static int view19 = 2131362592;
	public static int view20 = 2131362659;
	public static int view21 = 2131362662;
	public static int view22 = 2131362669;
	public static int view23 = 2131362672;
	public static int view24 = 2131362678;
	public static int view25 = 2131362704;
	public static int view26 = 2131362707;
	/**
	 * From here on, fields again reference R; some names recur in other classes, such as
	 * MenuIds.propertyView, which is a layout id, whereas this propertyView is a view id.
	 */
	public static int progressText = yo.app.R.id.progress_text;
	public static int cancelButton = yo.app.R.id.cancel_button;
	public static int title = yo.app.R.id.title;
	public static int summary = yo.app.R.id.summary;
	public static int propertyView = yo.app.R.id.property_view;
	public static int toggle = yo.app.R.id.toggle;
	public static int description = yo.app.R.id.description;
	public static int radioButton = yo.app.R.id.radio_button;
	public static int icon = yo.app.R.id.icon;
	public static int text = yo.app.R.id.text;
	public static int menuItemText = yo.app.R.id.menu_item_text;
}
