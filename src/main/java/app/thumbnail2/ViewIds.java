package app.thumbnail2;

import yo.app.R;

/**
 * View id constants mirroring R.id entries, one field per view. The fields are non-final static
 * ints, so they can be reassigned at run time; code reading them gets whatever value is current.
 * Each name is the camel-case form of the resource name, so renaming a resource means renaming the
 * matching field. The stub fields stub1 to stub10 are declared in text order, so stub10 comes
 * right after stub1.
 */
public abstract class ViewIds {
	public static int actionContainer = R.id.action_container;
	public static int address = R.id.address;
	public static int bottomBar = R.id.bottom_bar;
	public static int bottomBarBackground = R.id.bottom_bar_background;
	public static int bottomBgndBack = R.id.bottom_bgnd_back;
	public static int bottomPart = R.id.bottom_part;
	public static int bottomSheet = R.id.bottom_sheet;
	public static int buttonsBar = R.id.buttonsBar;
	public static int centerOnMyLocationButton = R.id.center_on_my_location_button;
	public static int editCancelButton = R.id.edit_cancel_button;
	public static int editDoneButton = R.id.edit_done_button;
	public static int essentialRelativeLayout = R.id.essential_relative_layout;
	public static int favoritesButton = R.id.favorites_button;
	public static int fbLoginButton = R.id.fb_login_button;
	public static int gPlusLoginButton = R.id.g_plus_login_button;
	public static int locationButtonContainer = R.id.location_button_container;
	public static int locationManagerButton = R.id.location_manager_button;
	public static int locationName = R.id.location_name;
	public static int locationNameButton = R.id.location_name_button;
	public static int locationOptionsButton = R.id.location_options_button;
	public static int mainDrawerLayout = R.id.main_drawer_layout;
	public static int mainView = R.id.main_view;
	public static int mapIcon = R.id.map_icon;
	public static int mapPlaceName = R.id.map_place_name;
	public static int mapsButton = R.id.maps_button;
	public static int menuSystemButton = R.id.menu_system_button;
	public static int nextStreamHeaderButton = R.id.next_stream_header_button;
	public static int nextStreamListHeader = R.id.next_stream_list_header;
	public static int panel = R.id.panel;
	public static int permissionsAskButton = R.id.permissions_ask_button;
	public static int placeButtons = R.id.place_buttons;
	public static int placeChangeStub = R.id.place_change_stub;
	public static int placeCloudBandLayer = R.id.place_cloud_band_layer;
	public static int rightsButton = R.id.rights_button;
	public static int rightsLayer = R.id.rights_layer;
	public static int shareButton = R.id.share_button;
	public static int stage = R.id.stage;
	public static int statusBarPlaceholder = R.id.status_bar_placeholder;
	public static int streamContainer = R.id.stream_container;
	public static int streamHeaderSeparator = R.id.stream_header_separator;
	public static int stub = R.id.stub;
	public static int stub1 = R.id.stub1;
	public static int stub10 = R.id.stub10;
	public static int stub2 = R.id.stub2;
	public static int stub3 = R.id.stub3;
	public static int stub4 = R.id.stub4;
	public static int stub5 = R.id.stub5;
	public static int stub6 = R.id.stub6;
	public static int stub7 = R.id.stub7;
	public static int stub8 = R.id.stub8;
	public static int stub9 = R.id.stub9;
	public static int support = R.id.support;
	public static int syrahPhoto = R.id.syrah_photo;
	public static int syrahView = R.id.syrah_view;
	public static int thumbnail5 = R.id.thumbnail5;
	public static int thumbnail5Layer = R.id.thumbnail5_layer;
	public static int thumbnailBottomLayer = R.id.thumbnail_bottom_layer;
	public static int thumbnailFrame = R.id.thumbnail_frame;
	public static int thumbnailInfoLayer = R.id.thumbnail_info_layer;
	public static int thumbnailPhoto = R.id.thumbnail_photo;
	public static int thumbnailVideoLayer = R.id.thumbnail_video_layer;
	public static int titleBackground = R.id.title_background;
	public static int titleContainer = R.id.title_container;
	public static int topListBar = R.id.top_list_bar;
	public static int topicIcon = R.id.topic_icon;
	public static int topicName = R.id.topic_name;
	public static int unitTitle = R.id.unit_title;
	public static int unlockButton = R.id.unlock_button;
	public static int upperPart = R.id.upper_part;
	public static int viewsSwitchButton = R.id.views_switch_button;
	public static int wallpaperFitSquareButton = R.id.wallpaper_fit_square_button;
	public static int footer = R.id.footer;
	public static int icon = R.id.icon;
	public static int label = R.id.label;
	public static int photo = R.id.photo;
	public static int seek_bar = R.id.seek_bar;
	public static int thumbnail = R.id.thumbnail;
	public static int title = R.id.title;
	public static int toolbar = R.id.toolbar;
	public static int badge = R.id.badge;
	public static int lockIcon = R.id.lock_icon;
	public static int favoriteIcon = R.id.favorite_icon;
	public static int premiumIcon = R.id.premium_icon;
	public static int overlay = R.id.overlay;
	public static int newBadge = R.id.new_badge;
	public static int offlineBadge = R.id.offline_badge;
	public static int properties = R.id.properties;
}
