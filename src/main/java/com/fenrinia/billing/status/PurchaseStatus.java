package com.fenrinia.billing.status;

import mp.MpUtils;

/**
 * The "orderStatus" text that an activation carries to the server, from a store's purchase state.
 */
public final class PurchaseStatus {

	private PurchaseStatus() {
	}

	/** A Fortumo billing status (MpUtils.MESSAGE_STATUS_*). */
	public static String describeOrderStatus(int billingStatus) {
		switch (billingStatus) {
			case MpUtils.MESSAGE_STATUS_BILLED:
				return "purchased";
			case MpUtils.MESSAGE_STATUS_PENDING:
				return "pending";
			case MpUtils.MESSAGE_STATUS_FAILED:
				return "failed";
			default:
				return "notSent";
		}
	}

	/** A Play Billing Purchase.getPurchaseState(): 1 purchased, 2 pending, 0 unspecified. */
	public static String describeState(int purchaseState) {
		switch (purchaseState) {
			case 1:
				return "purchased";
			case 2:
				return "pending";
			default:
				return "unspecified";
		}
	}
}
