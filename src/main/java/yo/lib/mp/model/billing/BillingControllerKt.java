/*
 * Holds one private string constant naming an introductory price offer id.
 */
package yo.lib.mp.model.billing;

public final class BillingControllerKt {
    private static final String OBSOLETE_INTRO_PRICE_OFFER_ID = "intro";
}
