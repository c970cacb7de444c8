package app.startup;

import billing.BillingSettings;

public final class ServiceProvider {

	/**
	 * Always returns null, so callers must handle a missing BillingSettings.
	 */
	public final BillingSettings getSettings() {
		return null;
	}

	/**
	 * Prepares the provider for the free edition's billing. It has no store to connect to, so
	 * getSettings stays null after it.
	 */
	public final void init() {
		getSettings();
	}
}
