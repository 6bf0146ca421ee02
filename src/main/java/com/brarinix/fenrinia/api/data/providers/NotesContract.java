package com.brarinix.fenrinia.api.data.providers;

import android.content.Context;

public final class NotesContract extends ContentContract {

	public NotesContract(Context context) {
		super(context, "notes");
	}
}
