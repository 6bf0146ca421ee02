/*
 * Receives the asynchronous product details answer started in BillingManager's setup callback.
 * When the response code is 0 (OK), it replaces the manager's skuDetails with the returned list so
 * launchSubscriptionFlow can find the subscription; any other code leaves the old list in place.
 */
package com.fenrinia.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.List;

final class BillingSkuListener implements SkuDetailsResponseListener {
	final BillingManager manager;

	BillingSkuListener(BillingManager manager) {
		this.manager = manager;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		Logger.log("ZmBilling", "querySkuDetailsAsync() - response: " + billingResult.getResponseCode() + " - skuDetailsList: " + (skuDetailsList == null ? "null" : skuDetailsList.size()));
		if (billingResult.getResponseCode() == 0) {
			manager.skuDetails = skuDetailsList;
		}
	}
}
