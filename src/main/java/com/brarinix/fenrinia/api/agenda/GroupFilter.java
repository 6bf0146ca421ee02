package com.brarinix.fenrinia.api.agenda;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An agenda event: times in Unix seconds, a repeat type (0 daily, 1 weekly, 2 monthly, 3 yearly,
 * 4 range) and the devices taking part. A new event has id 0.
 */
public class GroupFilter extends RecordBase {
	private static final long serialVersionUID = 1L;

	private Long id = Long.valueOf(0);
	private Integer timeInit;
	private Integer timeEnd;
	private Integer repeatType;
	private Integer startDate;
	private Integer endDate;
	private Integer notificationType;
	private int notificationTime;
	private String type;
	private String appointmentName;
	private String status;
	private String eventKey;
	private boolean allDay;
	private boolean active;
	private JSONObject location;
	private JSONObject place;
	private long idCreator;
	private List<String> participantIds = new ArrayList<String>();
	private Integer nextOccurrence;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getTimeInit() {
		return timeInit;
	}

	public void setTimeInit(Integer timeInit) {
		this.timeInit = timeInit;
	}

	public Integer getTimeEnd() {
		return timeEnd;
	}

	public void setTimeEnd(Integer timeEnd) {
		this.timeEnd = timeEnd;
	}

	public Integer getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(Integer repeatType) {
		this.repeatType = repeatType;
	}

	public Integer getStartDate() {
		return startDate;
	}

	public void setStartDate(Integer startDate) {
		this.startDate = startDate;
	}

	public Integer getEndDate() {
		return endDate;
	}

	public void setEndDate(Integer endDate) {
		this.endDate = endDate;
	}

	public Integer getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(Integer notificationType) {
		this.notificationType = notificationType;
	}

	public int getNotificationTime() {
		return notificationTime;
	}

	public void setNotificationTime(int notificationTime) {
		this.notificationTime = notificationTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAppointmentName() {
		return appointmentName;
	}

	public void setAppointmentName(String appointmentName) {
		this.appointmentName = appointmentName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public JSONObject getLocation() {
		return location;
	}

	public void setLocation(JSONObject location) {
		this.location = location;
	}

	public JSONObject getPlace() {
		return place;
	}

	public void setPlace(JSONObject place) {
		this.place = place;
	}

	public long getIdCreator() {
		return idCreator;
	}

	public void setIdCreator(long idCreator) {
		this.idCreator = idCreator;
	}

	public List<String> getParticipantIds() {
		return participantIds;
	}

	public void setParticipantIds(List<String> participantIds) {
		this.participantIds = participantIds;
	}

	public void setNextOccurrence(Integer nextOccurrence) {
		this.nextOccurrence = nextOccurrence;
	}

	// The editors' names: range start/end (or repeat-until, 0 = forever) are startDate/endDate,
	// start/end times are timeInit/timeEnd, the recurrence or schedule type is the repeat type.
	public Integer getRangeStart() {
		return startDate;
	}

	public void setRangeStart(Integer rangeStart) {
		startDate = rangeStart;
	}

	public Integer getRangeEnd() {
		return endDate;
	}

	public void setRangeEnd(Integer rangeEnd) {
		endDate = rangeEnd;
	}

	public Integer getRepeatUntil() {
		return endDate;
	}

	public void setRepeatUntil(Integer repeatUntil) {
		endDate = repeatUntil;
	}

	public int getStartTime() {
		return timeInit;
	}

	public void setStartTime(int startTime) {
		timeInit = startTime;
	}

	public Integer getEndTime() {
		return timeEnd;
	}

	public void setEndTime(Integer endTime) {
		timeEnd = endTime;
	}

	public void setRecurrenceType(Integer recurrenceType) {
		repeatType = recurrenceType;
	}

	public void setScheduleType(Integer scheduleType) {
		repeatType = scheduleType;
	}

	public String getTitle() {
		return appointmentName;
	}

	/** The agenda id that the server's agenda notifications carry: the event's id. */
	public Long getAgendaId() {
		return id;
	}
}
