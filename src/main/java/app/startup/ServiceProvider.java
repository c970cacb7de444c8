package app.startup;

import billing.BillingSettings;

public final class ServiceProvider {

	/**
	 * Always returns null, so callers must handle a missing BillingSettings.
	 */
	public final BillingSettings getSettings() {
		return null;
	}
}
