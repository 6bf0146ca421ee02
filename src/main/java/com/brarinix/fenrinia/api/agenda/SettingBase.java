package com.brarinix.fenrinia.api.agenda;

/**
 * Holds the id, key and value of a stored setting.
 */
public class SettingBase extends RecordBase {

	/**
	 * An id of 0 marks a setting that has no stored row yet.
	 */
	private long id = 0;
	private String key = null;
	private String value = null;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}	
}
