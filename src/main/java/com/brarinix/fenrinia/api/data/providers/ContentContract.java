package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;
import android.net.Uri;

import com.fenrinia.gpstracking.R;

/**
 * The content URI of one table: content://(zm_api_authority)/(path).
 */
public abstract class ContentContract {

	private final Uri contentUri;

	protected ContentContract(Context context, String path) {
		contentUri = Uri.parse("content://" + context.getString(R.string.zm_api_authority) + "/" + path);
	}

	public Uri getContentUri() {
		return contentUri;
	}
}
