/*
 * Plain data holder extending RecordBase with an id, a controlId and the event, place and element
 * texts; every field starts as null and stays so until its setter runs. getPlace and setPlace read
 * and write the field named aplication.
 */
package com.brarinix.fenrinia.api.agenda;

public class ControlTrigger extends RecordBase {

	private Long id;
	private Long controlId;
	private String event;
	private String aplication;
	private String element;
	
	public ControlTrigger() {
		id = null;
		controlId = null;
		event = null;
		aplication = null;
		element = null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getControlId() {
		return controlId;
	}

	public void setControlId(Long controlId) {
		this.controlId = controlId;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getPlace() {
		return aplication;
	}

	public void setPlace(String place) {
		this.aplication = place;
	}

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}	
	
}
