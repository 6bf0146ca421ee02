package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;
import android.net.Uri;

/**
 * Family messages; creating one also sets the base URI that the static getter hands out.
 */
public final class FamilyMessagesContract extends ContentContract {

	public static final String[] columns = { "_id", "_stanzaId", "_timestamp", "_status", "_seen", "_deviceIdFrom", "_deviceIdTo",
			"_message", "_groupChat" };

	private static Uri baseUri;

	public FamilyMessagesContract(Context context) {
		super(context, "familyMessages");
		baseUri = getContentUri();
	}

	public static Uri getBaseUri() {
		return baseUri;
	}
}
