package com.fenrinia.gpstracking.adapters.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact picked in ContactsScreen, handed back in the result's "contacts" list: its id in the
 * address book, name, phone, e-mail and photo, and the profile the invitation gives it.
 */
public final class ContactsSelected implements Parcelable {

	public String id;
	public String name;
	public String phone;
	public String email;
	public String photoUri;
	public String profile;

	public ContactsSelected() {
	}

	public ContactsSelected(String id, String name, String phone, String email, String photoUri) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.photoUri = photoUri;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(phone);
		out.writeString(email);
		out.writeString(photoUri);
		out.writeString(profile);
	}

	public static final Creator<ContactsSelected> CREATOR = new Creator<ContactsSelected>() {
		@Override
		public ContactsSelected createFromParcel(Parcel in) {
			ContactsSelected contact = new ContactsSelected(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString());
			contact.profile = in.readString();
			return contact;
		}

		@Override
		public ContactsSelected[] newArray(int size) {
			return new ContactsSelected[size];
		}
	};
}
