package com.fenrinia.billing;

import com.android.billingclient.api.g;
import com.android.billingclient.api.j;
import com.android.billingclient.api.l;
import com.brarinix.fenrinia.api.util.Logger;

import java.util.List;

final class BillingSkuListener implements l {
	final BillingManager manager;

	BillingSkuListener(BillingManager manager) {
		this.manager = manager;
	}

	@Override
	public void a(g billingResult, List<j> skuDetailsList) {
		Logger.log("ZmBilling", "querySkuDetailsAsync() - response: " + billingResult.a() + " - skuDetailsList: " + (skuDetailsList == null ? "null" : skuDetailsList.size()));
		if (billingResult.a() == 0) {
			manager.skuDetails = skuDetailsList;
		}
	}
}
