package rs.lib.mp.ad

/**
 * Asks the user for consent to personalized ads and keeps the answer; banners reload once it is
 * given.
 */
interface IConsentController
