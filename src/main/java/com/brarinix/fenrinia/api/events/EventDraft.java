/*
 * Collects the parts of an event being built: text fields, sender, linked record and intent, all
 * starting as null. Most fields are public and can be set directly or through the final setters;
 * type and recipients are protected, and only type has a setter.
 */
package com.brarinix.fenrinia.api.events;

import android.content.Intent;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.agenda.Notification3;

import java.util.List;

public class EventDraft {
	public String title = null;
	protected List<FamilyMessage> recipients = null;
	public String location = null;
	public String description = null;
	
	protected String type = null;
	public String agendaId = null;

	public String eventId = null;
	
	public Device sender = null;
	public Notification3 event = null;
	public Intent intent = null;
	
	/**
	 * Each setter stores its argument as given, null included; because they are final, subclasses
	 * cannot change how assignment works.
	 */
	public final void setEventId(final String id) { eventId = id; }
	public final void setType(final String type) { this.type = type; }
	public final void setAgendaId(final String id) { agendaId = id; }
	public final void setLocation(final String loc) { location = loc; }
	public final void setTitle(final String title) { this.title = title; }
	public final void setDescription(final String desc) { description = desc; }
	public final void setIntent(final Intent intent) { this.intent = intent; }
	
	public final void setEvent(final Notification3 rec) { event = rec; }
	public final void setSender(final Device dev) { sender = dev; }
	
	public void clear() {
		
	}
}
