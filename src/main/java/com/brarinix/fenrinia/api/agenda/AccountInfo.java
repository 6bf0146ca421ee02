/*
 * A plain holder for one account's contact and profile fields, each with its own getter and
 * setter. Object fields start as null and int fields as 0. The id is a boxed Long, so "not set"
 * reads as null, while level, rank and age read as 0. setAction has no field of its own: it writes
 * into title, so getTitle returns whichever of setAction or setTitle ran last.
 */
package com.brarinix.fenrinia.api.agenda;

public class AccountInfo extends RecordBase {
	
	/**
	 * Boxed, so an unset id is null; unboxing it into a long before setId is called throws
	 * NullPointerException.
	 */
	private Long id = null;	
	private String name = null;
	private String phone = null;
	private int level = 0;
	private int rank = 0;
	private String address = null;
	private String title = null;
	private String zip = null;
	private String city = null;
	private String country = null;
	private String state = null;
	private String note = null;
	
	/**
	 * Kept apart from the address fields with its own default of 0; nothing in this class derives
	 * it from other values.
	 */
	private int age = 0;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	// A campaign's last action, which is its title (the status CampaignControl.isEligible reads).
	// Its time is set apart, with setLevel.
	public void setAction(String action) {
		// Shares the title field, so a later setTitle overwrites the action, and a later setAction
		// overwrites the title.
		setTitle(action);
	}
}
