/*
 * Abstract factory: each subclass decides how createBillingService builds its billing service.
 */
package yo.lib.mp.model.billing;

import billing.BillingService;

public abstract class BillingServiceFactory {
    public abstract BillingService createBillingService();
}
