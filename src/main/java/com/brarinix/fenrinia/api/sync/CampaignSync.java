package com.brarinix.fenrinia.api.sync;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.CampaignControlDao;
import com.brarinix.fenrinia.api.agenda.CampaignControlStore;
import com.brarinix.fenrinia.api.agenda.CampaignDao;
import com.brarinix.fenrinia.api.agenda.ControlAction;
import com.brarinix.fenrinia.api.agenda.ControlCondition;
import com.brarinix.fenrinia.api.agenda.ControlEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the ad campaigns into the campaign stores. A campaign is {id, type, adUID, content,
 * warning, buttons, cTime, data, events:[{event, place, element}], actions:{key: value},
 * conditions:{key: value}}; its control (with events, actions and conditions) is kept under the
 * same id. The success listener runs once they are stored, the error listener when the call fails.
 */
public final class CampaignSync extends SyncTask {

    private Runnable successListener;
    private Runnable errorListener;

    public CampaignSync(Context context) {
        super(context);
    }

    public void setSuccessListener(Runnable successListener) {
        this.successListener = successListener;
    }

    public void setErrorListener(Runnable errorListener) {
        this.errorListener = errorListener;
    }

    public void requestCampaigns() {
        runSync();
    }

    @Override
    public void runSync() {
        post("campaigns", new DataHandler(0, 0) {
            @Override
            void onData(JSONObject data) throws Exception {
                JSONArray campaigns = data.getJSONArray("campaigns");
                for (int i = 0; i < campaigns.length(); i++) {
                    store(campaigns.getJSONObject(i));
                }
                if (successListener != null) {
                    successListener.run();
                }
            }

            @Override
            public void onFailure() {
                if (errorListener != null) {
                    errorListener.run();
                }
            }
        }, "GET");
    }

    private void store(JSONObject item) {
        String id = item.optString("id");
        CampaignControl campaign = new CampaignControl();
        campaign.setForeignId(id);
        campaign.setType(item.optString("type"));
        campaign.setAdUid(item.optString("adUID"));
        campaign.setContent(item.optString("content"));
        campaign.setWarning(item.optString("warning"));
        campaign.setButtons(item.optString("buttons"));
        campaign.setAge(item.optInt("cTime"));
        campaign.setNote(item.optJSONObject("data") == null ? "{}" : item.optJSONObject("data").toString());
        CampaignDao campaigns = new CampaignDao(context);
        campaigns.open();
        campaigns.save(campaign);

        CampaignControlStore control = new CampaignControlStore(context);
        control.setForeignId(id);
        control.setCreationTime(item.optInt("cTime"));
        CampaignControlDao controls = new CampaignControlDao(context);
        controls.open();
        controls.save(control);
        // Triggers are only inserted, so a control that was stored before keeps its events.
        if (control.loadEvents().isEmpty()) {
            List<ControlEvent> events = new ArrayList<>();
            JSONArray given = item.optJSONArray("events");
            for (int i = 0; given != null && i < given.length(); i++) {
                ControlEvent event = new ControlEvent(given.optJSONObject(i).optString("place"),
                        given.optJSONObject(i).optString("event"));
                event.setElement(given.optJSONObject(i).optString("element"));
                events.add(event);
            }
            control.saveEvents(events);
        }
        List<ControlAction> actions = new ArrayList<>();
        List<ControlCondition> conditions = new ArrayList<>();
        JSONObject pairs = item.optJSONObject("actions") == null ? new JSONObject() : item.optJSONObject("actions");
        for (Iterator<String> keys = pairs.keys(); keys.hasNext();) {
            String key = keys.next();
            actions.add(new ControlAction(key, pairs.optString(key)));
        }
        pairs = item.optJSONObject("conditions") == null ? new JSONObject() : item.optJSONObject("conditions");
        for (Iterator<String> keys = pairs.keys(); keys.hasNext();) {
            String key = keys.next();
            conditions.add(new ControlCondition(key, pairs.optString(key)));
        }
        control.saveActions(actions);
        control.saveConditions(conditions);
    }
}
