package rs.lib.android.billing

/**
 * The store billing service as the Android host sees it: the host checks the model's billing
 * service against this type for every store but AppBazar.
 */
interface IAndroidBillingService
