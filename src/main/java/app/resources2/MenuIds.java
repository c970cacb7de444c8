/*
 * Despite the class name, most fields are layout ids: named fields read yo.app.R.layout, except
 * commentActions, selection and apply, which read yo.app.R.menu. menu01 through menu21 are integer
 * literals, not references to R.
 */
package app.resources2;

public abstract  class MenuIds {
	public static int cellBackground = yo.app.R.layout.cell_background;
	public static int listItem = yo.app.R.layout.weather_settings_list_item;
	/**
	 * All fields are public static and non-final, so any class can reassign them at runtime and
	 * they cannot be used as switch case labels.
	 */
	public static int menu01 = 2131558440;
	public static int menu02 = 2131558508;
	public static int menu03 = 2131558519;
	public static int menu04 = 2131558529;
	public static int menu05 = 2131558561;
	public static int menu06 = 2131558656;
	public static int menu07 = 2131558792;
	public static int menu08 = 2131558794;
	public static int menu09 = 2131558795;
	public static int menu10 = 2131558796;
	public static int menu11 = 2131558818;
	public static int menu12 = 2131558819;
	public static int menu13 = 2131558840;
	public static int menu14 = 2131558854;
	public static int menu15 = 2131558855;
	public static int menu16 = 2131558858;
	public static int menu17 = 2131558860;
	public static int menu18 = 2131558861;
	public static int menu19 = 2131558862;
	public static int menu20 = 2131558863;
	public static int menu21 = 2131558885;
	public static int errorFooter = yo.app.R.layout.error_footer;
	public static int progressFooter = yo.app.R.layout.progress_footer;
	public static int progressView = yo.app.R.layout.progress_view;
	public static int seek_bar_with_label = yo.app.R.layout.seek_bar_with_label;
	public static int seek_bar_label = yo.app.R.layout.seek_bar_label;
	public static int transientNotification = yo.app.R.layout.transient_notification;
	public static int propertyView = yo.app.R.layout.property_view;
	public static int yoSwitch = yo.app.R.layout.yo_switch;
	public static int radioItem = yo.app.R.layout.radio_item;
	/**
	 * commentActions, selection and apply are menu resources, so they suit menu inflation rather
	 * than layout inflation, unlike the fields around them.
	 */
	public static int commentActions = yo.app.R.menu.comment_actions;
	public static int dialogListItem = yo.app.R.layout.dialog_list_item;
	public static int menuDialog = yo.app.R.layout.menu_dialog;
	public static int menuItem = yo.app.R.layout.menu_item;
	public static int selection = yo.app.R.menu.selection;
	public static int apply = yo.app.R.menu.apply;
}
