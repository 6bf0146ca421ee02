/*
 * Sets up a NotificationStore over the "notifications" table, with notifyUri taken from the
 * content URI that MessagesContract gives for this store's context.
 */
package com.brarinix.fenrinia.api.agenda.notification;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.NotificationStore;
import com.brarinix.fenrinia.api.data.providers.MessagesContract;

public final class AccountStore extends NotificationStore {

	public AccountStore(Context context) {
		super(context);
		tableName = "notifications";
		notifyUri = new MessagesContract(this.context).getContentUri();			
	}

}
