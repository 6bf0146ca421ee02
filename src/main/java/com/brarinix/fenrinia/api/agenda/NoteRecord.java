package com.brarinix.fenrinia.api.agenda;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.brarinix.fenrinia.api.util.Logger;

/**
 * A shared note. Its text and the devices it is shared with live in the properties JSON
 * ("description", "devices"); status is new, edited or sync. A new note has id 0.
 */
public class NoteRecord extends RecordBase {
	private static final long serialVersionUID = 1L;

	private long id = 0;
	private String noteKey;
	private String status = "new";
	private long idCreator;
	private boolean active = true;
	private long createdAt;
	private JSONObject properties = new JSONObject();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNoteKey() {
		return noteKey;
	}

	public void setNoteKey(String noteKey) {
		this.noteKey = noteKey;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getIdCreator() {
		return idCreator;
	}

	public void setIdCreator(long idCreator) {
		this.idCreator = idCreator;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** Creation time in milliseconds. */
	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public JSONObject getProperties() {
		return properties;
	}

	public void setProperties(JSONObject properties) {
		this.properties = properties;
	}

	/** Returns null when the property is absent. */
	public String getProperty(String name) {
		return properties.has(name) ? properties.optString(name) : null;
	}

	public void setProperty(String name, String value) {
		try {
			properties.put(name, value);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setProperty() ERROR: " + e.getMessage());
		}
	}

	/** The ids of the devices the note is shared with. */
	public List<String> getDevices() {
		List<String> devices = new ArrayList<String>();
		JSONArray list = properties.optJSONArray("devices");
		for (int i = 0; list != null && i < list.length(); i++) {
			devices.add(list.optString(i));
		}
		return devices;
	}

	// The screens' names.
	public Long getCreatorId() {
		return idCreator;
	}

	public Long getOwnerId() {
		return idCreator;
	}

	public void setProperty(String name, JSONArray value) {
		try {
			properties.put(name, value);
		} catch (Exception e) {
			Logger.error(getClass().getName(), "setProperty() ERROR: " + e.getMessage());
		}
	}

	/** Whether the note is shared with a device group ("0": the whole family), kept in "groups". */
	public boolean isGroupMember(String group) {
		JSONArray groups = properties.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			if (group.equals(groups.optString(i))) return true;
		}
		return false;
	}

	public void setGroupMember(String group, boolean member) {
		JSONArray groups = new JSONArray();
		JSONArray old = properties.optJSONArray("groups");
		for (int i = 0; old != null && i < old.length(); i++) {
			if (!group.equals(old.optString(i))) groups.put(old.optString(i));
		}
		if (member) groups.put(group);
		setProperty("groups", groups);
	}
}
