/*
 * Loads and saves the events, actions and conditions that belong to one campaign control, each
 * through its own DAO. Every method creates its DAO, calls openDatabase, and then queries or
 * writes rows whose control id equals getId(). The id must therefore already be set, normally by
 * CampaignControlDao.save. A load returns an empty list when the query gives no cursor or no rows.
 * A save stamps the control id on every item before storing it.
 */
package com.brarinix.fenrinia.api.agenda;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class CampaignControlStore extends ControlRecordBase {
    /**
     * Passed to each DAO created below.
     */
    private Context context;

    public CampaignControlStore(Context context) {
        this.context = context;
    }

    public List<ControlEvent> loadEvents() {
        List<ControlEvent> controlEvents = new ArrayList<ControlEvent>();

        // Retrieve the list of event that fired it
        ControlTriggerDao triggerDao = new ControlTriggerDao(context);
        triggerDao.openDatabase();
        Cursor savedTriggers = triggerDao.queryByControlId(getId());

        if (savedTriggers == null)
            return controlEvents;

        if (savedTriggers.getCount() <= 0) {
            savedTriggers.close();
            return controlEvents;
        }

        savedTriggers.moveToFirst();
        while (!savedTriggers.isAfterLast()) {
            ControlEvent trigger = new ControlEvent();
            if (savedTriggers.getCount() != 0) {
                // Trigger rows are mapped column by column here, not through a DAO fromCursor as
                // actions and conditions are.
                trigger.setId(savedTriggers.getLong(savedTriggers.getColumnIndex("_id")));
                trigger.setControlId(savedTriggers.getLong(savedTriggers.getColumnIndex("_controlId")));
                trigger.setEvent(savedTriggers.getString(savedTriggers.getColumnIndex("_event")));
                trigger.setPlace(savedTriggers.getString(savedTriggers.getColumnIndex("_place")));
                trigger.setElement(savedTriggers.getString(savedTriggers.getColumnIndex("_element")));
            }

            controlEvents.add(trigger);
            savedTriggers.moveToNext();
        }
        savedTriggers.close();
        return controlEvents;
    }

    public List<ControlAction> loadActions() {
        List<ControlAction> controlActions = new ArrayList<ControlAction>();

        // Retrieve the list of actions that have to be performed
        ControlActionDao actionDao = new ControlActionDao(context);
        actionDao.openDatabase();
        // queryByControlId takes a long, so a null getId() throws NullPointerException when it is
        // unboxed.
        Cursor savedActions = actionDao.queryByControlId(getId());

        if (savedActions == null)
            return controlActions;

        if (savedActions.getCount() <= 0) {
            savedActions.close();
            return controlActions;
        }

        savedActions.moveToFirst();
        while (!savedActions.isAfterLast()) {
            controlActions.add(actionDao.fromCursor(savedActions));
            savedActions.moveToNext();
        }

        savedActions.close();
        return controlActions;
    }

    public List<ControlCondition> loadConditions() {
        List<ControlCondition> exceptions = new ArrayList<ControlCondition>();

        // Retrieve the list of conditions for that specific broadcast
        ControlConditionDao exceptionDao = new ControlConditionDao(context);
        exceptionDao.openDatabase();
        Cursor savedExceptions = exceptionDao.queryByControlId(getId());

        if (savedExceptions == null)
            return exceptions;

        if (savedExceptions.getCount() <= 0) {
            savedExceptions.close();
            return exceptions;
        }

        savedExceptions.moveToFirst();
        while (!savedExceptions.isAfterLast()) {
            exceptions.add(exceptionDao.fromCursor(savedExceptions));
            savedExceptions.moveToNext();
        }

        savedExceptions.close();
        return exceptions;
    }

    public void saveEvents(List<ControlEvent> events) {
        // Store the events that fire this control
        ControlTriggerDao triggerDao = new ControlTriggerDao(context);
        triggerDao.openDatabase();
        // Events are added with insertTrigger. Actions and conditions go through save, which
        // reuses a row that has the same control id and key.
        for (ControlEvent trigger : events) {
            trigger.setControlId(getId());
            triggerDao.insertTrigger(trigger);
        }
    }

    public void saveActions(List<ControlAction> actions) {
        // Store the actions that have to be performed
        ControlActionDao actionDao = new ControlActionDao(context);
        actionDao.openDatabase();
        for (ControlAction action : actions) {
            action.setControlId(getId());
            // A second action with the same key for this control is given the first row's id by
            // save.
            actionDao.save(action);
        }
    }

    public void saveConditions(List<ControlCondition> conditions) {
        // Store the conditions for that specific broadcast
        ControlConditionDao conditionDao = new ControlConditionDao(context);
        conditionDao.openDatabase();
        for (ControlCondition condition : conditions) {
            // Conditions follow the same rule: one key per control maps to one stored row id.
            condition.setControlId(getId());
            conditionDao.save(condition);
        }
    }
}
