/*
 * View ids are held as non-final public static ints. They fall into three groups: named ids read
 * from the generated R.id class, lettered viewId literals, and lettered itemId literals. Because
 * no field is final, an assignment anywhere changes the value every later reader sees.
 */
package app.permission;

/**
 * Contains R.id values.
 */
@SuppressWarnings("unused")
public abstract class ViewIds {
    /**
     * These fourteen fields copy R.id values when the class initializes, so they follow the
     * generated ids rather than fixed numbers.
     */
    public static int locationPropertiesContent = yo.app.R.id.location_properties_content;
    public static int locationPickerContent = yo.app.R.id.location_picker_content;
    public static int title = yo.app.R.id.title;
    public static int icon = yo.app.R.id.icon;
    public static int action = yo.app.R.id.action;
    public static int subtitle = yo.app.R.id.subtitle;
    public static int progress = yo.app.R.id.progress;
    public static int actionButton = yo.app.R.id.action_button;
    public static int link = yo.app.R.id.link;
    public static int extra = yo.app.R.id.extra;
    public static int details = yo.app.R.id.details;
    public static int label = yo.app.R.id.label;
    public static int temperature = yo.app.R.id.temperature;
    public static int detailsProgress = yo.app.R.id.details_progress;
    /**
     * These twenty-six viewId fields, A to Z, are fixed literals and do not change when R is
     * regenerated.
     */
    public static int viewIdA = 2131362441;
    public static int viewIdB = 2131362442;
    public static int viewIdC = 2131362471;
    public static int viewIdD = 2131362511;
    public static int viewIdE = 2131362551;
    public static int viewIdF = 2131362573;
    public static int viewIdG = 2131362611;
    public static int viewIdH = 2131362662;
    public static int viewIdI = 2131362664;
    public static int viewIdJ = 2131362668;
    public static int viewIdK = 2131362671;
    public static int viewIdL = 2131362698;
    public static int viewIdM = 2131362755;
    public static int viewIdN = 2131362757;
    public static int viewIdO = 2131362758;
    public static int viewIdP = 2131362780;
    public static int viewIdQ = 2131362840;
    public static int viewIdR = 2131362841;
    public static int viewIdS = 2131362842;
    public static int viewIdT = 2131362866;
    public static int viewIdU = 2131362902;
    public static int viewIdV = 2131362908;
    public static int viewIdW = 2131362914;
    public static int viewIdX = 2131362925;
    public static int viewIdY = 2131362987;
    public static int viewIdZ = 2131362988;

    /**
     * The itemId group has twenty-six lettered fields plus five more ending in 0 (A0 to E0),
     * placed alternately with A to E; each of these is an independent literal, not derived from
     * its neighbour.
     */
    public static int itemIdA = 2131361869;
    public static int itemIdA0 = 2131362989;
    public static int itemIdB = 2131361876;
    public static int itemIdB0 = 2131363006;
    public static int itemIdC = 2131361896;
    public static int itemIdC0 = 2131363011;
    public static int itemIdD = 2131361897;
    public static int itemIdD0 = 2131363012;
    public static int itemIdE = 2131361928;
    public static int itemIdE0 = 2131363024;
    public static int itemIdF = 2131362007;
    public static int itemIdG = 2131362008;
    public static int itemIdH = 2131362015;
    public static int itemIdI = 2131362103;
    public static int itemIdJ = 2131362173;
    public static int itemIdK = 2131362187;
    public static int itemIdL = 2131362189;
    public static int itemIdM = 2131362229;
    public static int itemIdN = 2131362231;
    public static int itemIdO = 2131362236;
    public static int itemIdP = 2131362286;
    public static int itemIdQ = 2131362287;
    public static int itemIdR = 2131362291;
    public static int itemIdS = 2131362300;
    public static int itemIdT = 2131362316;
    public static int itemIdU = 2131362324;
    public static int itemIdV = 2131362365;
    public static int itemIdW = 2131362369;
    public static int itemIdX = 2131362371;
    public static int itemIdY = 2131362433;
    public static int itemIdZ = 2131362440;
}
