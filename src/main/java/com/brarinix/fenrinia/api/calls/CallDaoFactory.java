package com.brarinix.fenrinia.api.calls;

import android.content.Context;

/**
 * Hands out the calls' DAO, open.
 */
public final class CallDaoFactory {

	private CallDaoFactory() {
	}

	public static CallDao create(Context context) {
		CallDao dao = new CallDao(context);
		dao.open();
		return dao;
	}

	public static CallDao createCallDao(Context context) {
		return create(context);
	}
}
