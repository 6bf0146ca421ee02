/*
 * Holds an alert's state as plain fields with final getters and setters, and has no validation or
 * derived values. Boxed fields (Integer, Long) stay null until set, primitives default to 0 or
 * false, and lastUpdated starts at 0L. Getters hand back the stored list and JSON objects
 * themselves, so callers that change them change this state.
 */
package com.brarinix.fenrinia.api.agenda;

import java.util.List;

import org.json.JSONObject;

public class AlertState extends RecordBase {
	private String name;
	/**
	 * Protected, so subclasses can read and replace the list directly, bypassing the setter.
	 */
	protected List<String> labels;
	private Long lastUpdated = 0L;	
    private int priority;    
    /**
     * Boxed, so null means unset; unboxing it to an int while it is null throws
     * NullPointerException.
     */
    private Integer radius;
    private boolean enabled;    
    
    /**
     * Offset, limit and interval are boxed like radius, so each may be null when read.
     */
    private Integer offset;
    private Integer limit;
    private Integer interval;
    
    /**
     * Kept by reference; setParameters and setInfo store the given objects without copying.
     */
    private JSONObject parameters;
    private JSONObject info;
    
    private String message;
    
    private Integer count;
    private String status;
    private Integer rank;
    private Integer score;
    private boolean active;

    private String alertType;

	/**
	 * Unlike lastUpdated, this Long has no default and stays null until setTimestamp is called.
	 */
	private Long timestamp;
    
	public final void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public final Long getTimestamp() {
		return timestamp;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final List<String> getLabels() {
		return labels;
	}

	public final void setLabels(List<String> labels) {
		this.labels = labels;
	}


	public final Long getLastUpdated() {
		return lastUpdated;
	}

	public final void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public final int getPriority() {
		return priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	public final Integer getRadius() {
		return radius;
	}

	public final void setRadius(Integer radius) {
		this.radius = radius;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final Integer getOffset() {
		return offset;
	}

	public final void setOffset(Integer offset) {
		this.offset = offset;
	}

	public final Integer getLimit() {
		return limit;
	}

	public final void setLimit(Integer limit) {
		this.limit = limit;
	}

	public final Integer getInterval() {
		return interval;
	}

	public final void setInterval(Integer interval) {
		this.interval = interval;
	}

	public final Integer getCount() {
		return count;
	}

	public final void setCount(Integer count) {
		this.count = count;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final Integer getRank() {
		return rank;
	}

	public final void setRank(Integer rank) {
		this.rank = rank;
	}

	public final Integer getScore() {
		return score;
	}

	public final void setScore(Integer score) {
		this.score = score;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final String getAlertType() {
		return alertType;
	}

	public final void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	public final JSONObject getParameters() {
		return parameters;
	}

	public final void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}

	public final JSONObject getInfo() {
		return info;
	}

	public final void setInfo(JSONObject info) {
		this.info = info;
	}
}
