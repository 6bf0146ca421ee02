/*
 * Describes one campaign control and decides whether anything blocks its delivery. Its data lives
 * in fields inherited from AccountInfo under other names. The setters fill the condition, event
 * and action lists. isEligible reads the conditions together with the inherited title (status),
 * rank (total access) and level (last access). The named accessors at the bottom translate those
 * inherited fields, so one value can be read both as getTitle and as getStatusLastAccess.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;

import java.util.Calendar;
import java.util.List;

public final class CampaignControl extends AccountInfo {

    /**
     * conditions, events and controlActions stay null until their setters are called; isEligible
     * and the hasEvent methods treat null like an empty list.
     */
    List<ControlCondition> conditions;
    List<ControlEvent> events;
    List<ControlAction> controlActions;

    public void setConditions(List<ControlCondition> conditions) {
        this.conditions = conditions;
    }

    public void setControlActions(List<ControlAction> controlActions) {
        this.controlActions = controlActions;
    }

    public void setEvents(List<ControlEvent> events) {
        this.events = events;
    }

    public List<ControlEvent> getEvents() {
        return this.events;
    }


    /**
     * Check if this broadcast can be delivered or not based on conditions' definition
     *
     * @param totalSessionsOnApp - just to check the value for totalSessionsToShow
     * @return true if any condition keeps it from being delivered
     */
    public boolean isEligible(Context context, Integer totalSessionsOnApp) {
        // With no conditions nothing blocks delivery, so false is returned.
        if (conditions == null || conditions.size() <= 0)
            return false;

        // result is only ever set to true, so one blocking condition is enough. The loop still
        // visits every condition and does not stop early.
        boolean result = false;
        for (ControlCondition exception : conditions) {
            // a value of -1 sets no limit
            boolean isExcludedByNumberShown =
                    exception.getKey().equalsIgnoreCase("maxNumberToShow")
                            && Integer.valueOf(exception.getValue()) != -1
                            && getRank() >= Integer.valueOf(exception.getValue());

            // maxNumberToShow blocks once the total access count reaches the limit: a value of 3
            // blocks at rank 3 but not at rank 2. The value is parsed only when the key matches,
            // and a non-numeric value throws NumberFormatException.
            if (isExcludedByNumberShown) {
                result = true;
            }

            // The inherited title holds the last access status, and each interval key applies only
            // to its matching status, so intervalCanceled counts only when the status is canceled.
            String status = super.getTitle();
            boolean isExcluded = false;

            if (status != null) {
                if (status.equalsIgnoreCase("canceled")
                        && exception.getKey().equalsIgnoreCase("intervalCanceled")) {
                    isExcluded = isWithinInterval(Integer.valueOf(exception.getValue()),
                            Integer.valueOf(getLevel()));
                }

                // The !isExcluded guards skip the later interval checks once one has blocked. Each
                // check compares the same title, so at most one can match anyway.
                if (!isExcluded && status.equalsIgnoreCase("waited")
                        && exception.getKey().equalsIgnoreCase("intervalWaited")) {
                    isExcluded = isWithinInterval(Integer.valueOf(exception.getValue()),
                            Integer.valueOf(getLevel()));
                }

                if (!isExcluded && status.equalsIgnoreCase("watched")
                        && exception.getKey().equalsIgnoreCase("intervalWatched")) {
                    isExcluded = isWithinInterval(Integer.valueOf(exception.getValue()),
                            Integer.valueOf(getLevel()));
                }
            }

            //Check if it was already cancelled into a specific amount of time
            if (isExcluded)
                result = true;

            // Skip this check when no session count is given
            if (totalSessionsOnApp != null) {
                //the value for totalSessionsToShow is greater whan the session number
                isExcluded = exception.getKey().equalsIgnoreCase("totalSessionsToShow")
                        && Integer.valueOf(exception.getValue()) != -1
                        && totalSessionsOnApp < Integer.valueOf(exception.getValue());

                // totalSessionsToShow of 5 blocks while the app has 3 sessions, and stops blocking
                // at 5 sessions or more; -1 never blocks.
                if (isExcluded)
                    result = true;
            }

            // isExcluded is reset before each remaining check so an earlier key's outcome cannot
            // carry into the next one.
            isExcluded = false;
            if (exception.getKey().equalsIgnoreCase("excludeSubscribers")) {
                Boolean excludeSubscribers = Boolean.valueOf(exception.getValue());
                SettingsStore settings = SettingsStoreFactory.create(context);
                // Boolean.valueOf gives true only for the text true, ignoring case. The
                // isFreeAccount setting must equal no exactly for a subscriber to be blocked.
                isExcluded = excludeSubscribers && settings.getValue("isFreeAccount").equals("no");
            }

            if (isExcluded)
                result = true;


            isExcluded = false;
            if (exception.getKey().equalsIgnoreCase("parentsOnly")) {
                Boolean parentsOnly = Boolean.valueOf(exception.getValue());
                // parentsOnly blocks child profiles and childrenOnly below blocks non-child
                // profiles; a value of false turns either off. The profile is fetched only when
                // one of these keys is present.
                Boolean isChild = DeviceManager.getInstance(context).getProfile().isChild();
                isExcluded = parentsOnly && isChild;
            }

            if (isExcluded)
                result = true;


            isExcluded = false;
            if (exception.getKey().equalsIgnoreCase("childrenOnly")) {
                Boolean childrenOnly = Boolean.valueOf(exception.getValue());
                Boolean isChild = DeviceManager.getInstance(context).getProfile().isChild();
                isExcluded = childrenOnly && !isChild;
            }

            if (isExcluded)
                result = true;
        }

        return result;
    }

    /**
     * Check if the Current time is still within the interval
     *
     * @param interval
     * @return true if it can NOT be delivered
     */
    private static boolean isWithinInterval(Integer interval, Integer base) {
        // If either value is null the time counts as outside the interval, so the condition never
        // blocks.
        if (interval != null && base != null) {
            int now = ApiUtils.toUnixSeconds(Calendar.getInstance());
            // The end of the window is inclusive: with base 1000 and interval 600, a current time
            // of exactly 1600 still blocks, while 1601 does not.
            return now <= (base + interval);
        }
        return false;
    }

    public boolean hasEvent(String event) {
        if (events == null || events.size() <= 0) {
            return false;
        }

        for (ControlEvent e : events) {
            // Event names are compared ignoring case, so Enter matches enter.
            if (e.getEvent().equalsIgnoreCase(event)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEventAt(String event, String place) {
        if (events == null || events.size() <= 0) {
            return false;
        }

        for (ControlEvent e : events) {
            // Both the event and the place must match, each ignoring case.
            if (e.getEvent().equalsIgnoreCase(event) && e.getPlace().equalsIgnoreCase(place)) {
                return true;
            }
        }
        return false;
    }

    // Named views of the inherited fields, in the mapping that toString labels.

    public String getForeignId() {
        return getName();
    }

    public void setForeignId(String foreignId) {
        setName(foreignId);
    }

    public String getType() {
        return getPhone();
    }

    public void setType(String type) {
        setPhone(type);
    }

    public String getAdUid() {
        return getAddress();
    }

    public void setAdUid(String adUid) {
        setAddress(adUid);
    }

    public String getContent() {
        return getCity();
    }

    public void setContent(String content) {
        setCity(content);
    }

    public String getWarning() {
        return getCountry();
    }

    public void setWarning(String warning) {
        setCountry(warning);
    }

    public String getButtons() {
        return getState();
    }

    public void setButtons(String buttons) {
        setState(buttons);
    }

    public String getStatusLastAccess() {
        return getTitle();
    }

    public void setStatusLastAccess(String status) {
        setTitle(status);
    }

    /**
     * getTotalAccess and getLastAccess expose the rank and level that isEligible compares.
     */
    public int getTotalAccess() {
        return getRank();
    }

    public int getLastAccess() {
        return getLevel();
    }

    public int getCTime() {
        return getAge();
    }

    public String getJsonData() {
        return getNote();
    }

    @Override
    public String toString() {
        // TITLE comes from the inherited zip field, which has no named accessor in this class.
        String str = "ID: " + super.getId() + "\n";
        str += "STATUS: " + super.getTitle() + "\n";
        str += "TOTAL ACCESS: " + super.getRank() + "\n";
        str += "LAST ACCESS: " + super.getLevel() + "\n";
        str += "CONTROL-ID: " + super.getName() + "\n";
        str += "TYPE: " + super.getPhone() + "\n";
        str += "AD-UID: " + super.getAddress() + "\n";
        str += "TITLE: " + super.getZip() + "\n";
        str += "CONTENT: " + super.getCity() + "\n";
        str += "WARNING: " + super.getCountry() + "\n";
        str += "BUTTONS: " + super.getState() + "\n";
        return str;
    }

    /**
     * getAdUnitId and getPayload go through the named accessors, so they return the inherited
     * address and note values.
     */
    public String getAdUnitId() {
        return getAdUid();
    }

    public String getPayload() {
        return getJsonData();
    }
}
