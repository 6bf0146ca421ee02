package com.brarinix.fenrinia.api.agenda;

import android.content.Context;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;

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
	// A new event is active; deleting it turns it inactive.
	private boolean active = true;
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
		return timeInit == null ? 0 : timeInit;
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

	// The screens' names. The event's name is its content; a "familyPermission" event keeps a JSON
	// text (title, statusPermission) there.
	public String getName() {
		return appointmentName;
	}

	public void setName(String name) {
		appointmentName = name;
	}

	public String getContent() {
		return appointmentName;
	}

	public String getData() {
		return appointmentName;
	}

	public String getDescription() {
		return appointmentName;
	}

	public String getEventType() {
		return type;
	}

	public String getKey() {
		return eventKey;
	}

	public void setKey(String key) {
		eventKey = key;
	}

	public int getStartSeconds() {
		return timeInit;
	}

	/** The next alarm, in Unix seconds, that the DAO worked out. */
	public Integer getAlarmTime() {
		return nextOccurrence;
	}

	/** The place picked for the event (name, address); location holds the coordinates. */
	public JSONObject getLocationInfo() {
		return place;
	}

	public Long getCreatorId() {
		return idCreator;
	}

	public long getDeviceId() {
		return idCreator;
	}

	/** Null while the event has no creator (id 0). */
	public String getOwnerId() {
		return idCreator == 0 ? null : String.valueOf(idCreator);
	}

	public void setOwnerId(String deviceId) {
		idCreator = Long.parseLong(deviceId);
	}

	public List<String> getDeviceIds() {
		return participantIds;
	}

	public void setDeviceIds(List<String> deviceIds) {
		participantIds = deviceIds;
	}

	public List<String> getMemberKeys() {
		return participantIds;
	}

	/** Shared with the whole family ("g1") rather than with chosen devices. */
	public boolean isOnlyG1() {
		return participantIds != null && participantIds.size() == 1 && "g1".equals(participantIds.get(0));
	}

	/** The names of the taking part devices that this phone knows, comma-separated. */
	public String joinDisplayNames(Context context) {
		Store store = DeviceManager.getStore(context);
		StringBuilder names = new StringBuilder();
		for (String id : participantIds) {
			Device device = store.getByKey(id);
			if (device != null) {
				names.append(names.length() > 0 ? ", " : "").append(device.getName());
			}
		}
		return names.toString();
	}
}
