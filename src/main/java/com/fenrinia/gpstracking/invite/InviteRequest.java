package com.fenrinia.gpstracking.invite;

/** One invitation to a contact: who, with which profile, and the channel it goes by (sms, email, whatsapp). */
public final class InviteRequest {

	String name;
	String profile;
	String email;
	String phone;
	Long contactId;
	String channel;

	public void setName(String name) {
		this.name = name;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
