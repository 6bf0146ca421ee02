package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class NotesContract extends ContentContract {

	public static final String[] columns = { "_id", "_noteKey", "_status", "_idCreator", "_active", "_cTime", "_properties" };

	public NotesContract(Context context) {
		super(context, "notes");
	}
}
