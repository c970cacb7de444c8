package billing

/**
 * The settings a billing service is started with. No store is configured here: the service
 * provider has none to give, so callers get null and go on without billing.
 */
class BillingSettings
