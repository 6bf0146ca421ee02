/*
 * Chooses and shows ad campaigns for one activity or fragment screen, using campaign control
 * records read from local storage. The constructor fills a static cache of control records shared
 * by every instance, then picks the campaigns whose events name the host's screen; each reload
 * also asks the shared loader for a rewarded video. The host's lifecycle notices drive the rest:
 * state 0 on the main or device setup screen starts a background campaign sync whose success
 * reloads the cache, states 2 and 6 show rewarded video dialogs, and state 5 on the main screen
 * drops the cache. Click campaigns are found on the first checkClickCampaigns call.
 */
package com.fenrinia.gpstracking.ads;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.agenda.CampaignControl;
import com.brarinix.fenrinia.api.agenda.CampaignControlStore;
import com.brarinix.fenrinia.api.agenda.ControlAction;
import com.brarinix.fenrinia.api.agenda.ControlCondition;
import com.brarinix.fenrinia.api.agenda.ControlEvent;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.agenda.CampaignControlDao;
import com.brarinix.fenrinia.api.agenda.CampaignDao;
import com.brarinix.fenrinia.api.sync.CampaignSync;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ads.rewardedvideo.RewardedVideoLoader;
import com.fenrinia.gpstracking.ads.ui.RewardedVideoDialog;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.app.listeners.ValueListener;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.DeviceSetup;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.NewUpgradeScreenActivity;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public final class AdCampaignManager {

    private Context context;
    /**
     * Each constructor sets exactly one of activity and fragmentHost; openUpgradeScreen may later
     * also fill activity from the fragment's activity.
     */
    private ZmActivity activity;
    private ZmFragment fragmentHost;

    /**
     * Static, so the records loaded by one instance serve every later instance until state 5 on
     * the main screen sets it back to null.
     */
    private static List<CampaignControlStore> campaigns = null;
    private CampaignDao campaignRepository;
    private CampaignControlDao campaignStore;

    /**
     * Once true, loadEnterCampaigns returns at once, so enterCampaigns keeps the list found for
     * the first screen name passed in.
     */
    private boolean campaignsLoaded = false;
    private List<CampaignControl> enterCampaigns = new ArrayList<>();

    private boolean clickCampaignsLoaded = false;
    private List<CampaignControl> clickCampaigns = new ArrayList<>();

    private CampaignSync adLoader;
    private boolean started = false;

    private RewardedVideoLoader rewardedVideoLoader;

    /**
     * Filled by findCampaigns from excludeReferrers conditions; entries are appended on every
     * search without a duplicate check.
     */
    private List<String> excludedReferrers = new ArrayList<>();

    /**
     * Set from the application's session counter only by the activity constructor; the fragment
     * constructor leaves it at 0.
     */
    private Integer userTier = 0;

    /**
     * Static and fetched the first time any instance is built; trackAdEvent reads its
     * deviceUserType property for fragment hosts.
     */
    private static Device userSettings;

    public AdCampaignManager(ZmActivity activity) {
        this.activity = activity;
        // The listener is registered before campaigns load, so lifecycle notices reach
        // activityListener.
        this.activity.addListener(this.getClass().getSimpleName(), activityListener);
        this.context = this.activity;

        campaignStore = new CampaignControlDao(context);
        campaignRepository = new CampaignDao(context);
        rewardedVideoLoader = RewardedVideoLoader.getInstance(this.activity);
        userTier = ((ZmApplication) context.getApplicationContext()).getSessionCounter();

        if (userSettings == null) {
            userSettings = DeviceManager.getInstance(context).getDevice();
        }

        // When the cache is empty, reloadCampaigns already runs loadEnterCampaigns, and the call
        // below then returns at once because campaignsLoaded is set; it searches only when the
        // cache was filled by an earlier instance.
        reloadCampaigns(false);
        loadEnterCampaigns(activity.getScreenName());
    }

    public AdCampaignManager(ZmFragment fragmentHost) {
        this.fragmentHost = fragmentHost;
        this.fragmentHost.addListener(this.getClass().getSimpleName(), activityListener);
        this.context = fragmentHost.getContext();

        campaignStore = new CampaignControlDao(context);
        campaignRepository = new CampaignDao(context);
        // The loader needs a ZmActivity, so the fragment's host activity is cast to one.
        rewardedVideoLoader = RewardedVideoLoader.getInstance((ZmActivity) this.fragmentHost.getActivity());

        if (userSettings == null) {
            userSettings = DeviceManager.getInstance(context).getDevice();
        }

        reloadCampaigns(false);
        loadEnterCampaigns(fragmentHost.getScreenName());
    }

    /**
     * With force false storage is read only while the static cache is null; with force true, as
     * after a successful sync, it is always reread, then enter campaigns are searched for the host
     * screen and a rewarded video is requested.
     */
    private void reloadCampaigns(boolean force) {
        if (campaigns == null || force) {
            if (campaigns == null) {
                campaigns = new ArrayList<>();
            }

            campaigns = campaignStore.getAll();

            if (activity != null) {
                loadEnterCampaigns(activity.getScreenName());
            } else if (fragmentHost != null) {
                loadEnterCampaigns(fragmentHost.getScreenName());
            }
            loadRewardedVideo();
        }
    }

    /**
     * Picks the first stored campaign whose type is RewardedVideo or
     * RewardedVideoWithSubscription, ignoring case, and has the loader fetch an ad for its unit
     * id. Nothing is requested once the loader reports a loaded ad, or when no such campaign or no
     * unit id exists.
     */
    private void loadRewardedVideo() {
        if (rewardedVideoLoader != null && rewardedVideoLoader.isRewardGranted()) {
            return;
        }

        CampaignControl cc = null;

        List<CampaignControl> cmpgns = campaignRepository.getAll();
        for (CampaignControl c : cmpgns) {
            String type = c.getType();

            if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("RewardedVideo") || c.getType().equalsIgnoreCase("RewardedVideoWithSubscription"))) {
                cc = c;
                break;
            }
        }

        if (cc != null) {
            String adUnitId = cc.getAdUnitId();
            if (!TextUtils.isEmpty(adUnitId)){
                rewardedVideoLoader.setAdUnitId(adUnitId);
                rewardedVideoLoader.loadAd();
            }
        }
    }

    private void loadEnterCampaigns(String screenName) {
        if (campaignsLoaded) {
            return;
        }

        if (enterCampaigns == null) {
            enterCampaigns = new ArrayList<>();
        }

        enterCampaigns = findCampaigns(0, screenName);

        campaignsLoaded = true;
    }

    // eventType 0 matches the events' enter screen, any other value their click screen
    private List<CampaignControl> findCampaigns(int eventType, String screenName) {
        List<CampaignControl> campaignList = new ArrayList<>();
        // For each cached record with an event naming the screen, each showCampaign action's value
        // is looked up as a foreign id; found campaigns get the record's conditions, actions and
        // events. A record with two matching events adds the same campaigns twice.
        for (CampaignControlStore cs : campaigns) {
            List<ControlEvent> events = cs.loadEvents();

            for (ControlEvent event : events) {
                String eventScreen;

                if (eventType == 0) {
                    eventScreen = event.getEnterScreen();
                } else {
                    eventScreen = event.getClickScreen();
                }

                // Matching ignores case, so an event screen of Main matches the name main.
                if (eventScreen.equalsIgnoreCase(screenName)) {
                    List<ControlAction> actions = cs.loadActions();
                    for (ControlAction action : actions) {
                        if (action.getKey().equalsIgnoreCase("showCampaign")) {
                            CampaignControl cc = campaignRepository.getByForeignId(action.getValue());
                            if (cc != null) {
                                cc.setConditions(cs.loadConditions());
                                cc.setControlActions(cs.loadActions());
                                cc.setEvents(cs.loadEvents());

                                campaignList.add(cc);

                                List<ControlCondition> conditionsOnEvent = cs.loadConditions();
                                for (ControlCondition controlCondition : conditionsOnEvent) {
                                    // An excludeReferrers value must be a JSON array of strings,
                                    // such as ["a","b"], whose two entries are appended to
                                    // excludedReferrers; a value that is not valid JSON is logged
                                    // and skipped.
                                    if (controlCondition.getKey().equalsIgnoreCase("excludeReferrers")) {
                                        try {
                                            JSONArray excludedRefs = new JSONArray(controlCondition.getValue());
                                            for (int i = 0, count = excludedRefs.length(); i < count; i++) {
                                                excludedReferrers.add(excludedRefs.getString(i));
                                            }
                                        } catch (JSONException je) {
                                            Logger.error(this.getClass().getName(), "Error to load exclude referrers on campaigns");
                                        }
                                    }
                                }

                                cc.setConditions(conditionsOnEvent);
                            }
                        }
                    }
                }
            }
        }

        return campaignList;
    }

    /**
     * Resolves a fragment manager, activity and context from whichever host is set and returns
     * without acting if any stays null; otherwise records an open event under the given campaign
     * name and starts NewUpgradeScreenActivity. The fragment manager is only checked, not used to
     * show anything.
     */
    public void openUpgradeScreen(String campaign) {
        FragmentManager fragmentManager = null;

        if (activity != null) {
            fragmentManager = activity.getFragmentManager();
        }

        if (fragmentHost != null) {
            fragmentManager = fragmentHost.getActivity().getFragmentManager();
        }

        if (activity == null) {
            // For a fragment host this fills activity for good, which also moves trackAdEvent onto
            // its activity branch from then on.
            activity = (ZmActivity) fragmentHost.getActivity();
        }

        if (context == null) {
            context = fragmentHost.getContext();
        }

        if (fragmentManager == null) {
            return;
        }

        if (activity == null || context == null) {
            return;
        }

        trackAdEvent("rewardedVideo", campaign, "open", "null");
        Intent intent = new Intent(this.context, NewUpgradeScreenActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Receives the host's screen name and an integer lifecycle state; states 0, 2, 5 and 6 are
     * handled and any other is ignored.
     */
    private ValueListener activityListener = new ValueListener() {
        @Override
        public void notifyValue(String screenName, int lifecycleState) {
            switch (lifecycleState) {
                case 0:
                    // start the campaign sync once from the main screens
                    if (screenName.equalsIgnoreCase(ScreenNames.screenNames.get(Main.class.getName())) || screenName.equalsIgnoreCase(ScreenNames.screenNames.get(DeviceSetup.class.getName()))) {
                        // started is per instance and stops repeated state 0 notices from starting
                        // more syncs; only state 5 on the main screen resets it.
                        if (!started) {
                            adLoader = new CampaignSync(context);
                            // The request runs on a new thread; on success resumeTask reloads the
                            // cache, on error pauseTask only detaches both listeners.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    adLoader.setSuccessListener(resumeTask);
                                    adLoader.setErrorListener(pauseTask);
                                    adLoader.requestCampaigns();
                                }
                            }).start();

                            started = true;
                        }
                    }

                    break;
                case 2:
                case 6:
                    // Only campaigns with an enter event and one of the two rewarded video types
                    // reach the dialog.
                    if (enterCampaigns != null && enterCampaigns.size() > 0) {
                        for (CampaignControl c : enterCampaigns) {
                            if (c == null || !c.hasEvent("enter")) {
                                continue;
                            }
                            if (c.isEligible(context, userTier)) {
                                continue;
                            }
                            String type = c.getType();
                            if (TextUtils.isEmpty(type)) {
                                continue;
                            }
                            if (type.equalsIgnoreCase("RewardedVideo") || c.getType().equalsIgnoreCase("RewardedVideoWithSubscription")) {
                                trackAdEvent("rewardedVideo", screenName, "resumed", "null");
                                // A fragment host makes the dialog offer a return to the main
                                // screen.
                                boolean openUpgrade = fragmentHost != null;
                                // RewardedVideoWithSubscription opens the dialog even without a
                                // loaded ad; plain RewardedVideo waits until the loader reports
                                // one and logs videoNotReady otherwise.
                                if (!c.getType().equalsIgnoreCase("RewardedVideoWithSubscription")) {
                                    if (rewardedVideoLoader == null || !rewardedVideoLoader.isRewardGranted()) {
                                        trackAdEvent("rewardedVideo", screenName, "videoNotReady", "null");
                                        continue;
                                    }
                                }
                                FragmentManager fragmentManager = null;

                                if (activity != null) {
                                    fragmentManager = activity.getFragmentManager();
                                }

                                // When both hosts are set the fragment's activity supplies the
                                // manager; with no manager the campaign is skipped without an
                                // event.
                                if (fragmentHost != null) {
                                    fragmentManager = fragmentHost.getActivity().getFragmentManager();
                                }

                                if (fragmentManager != null) {
                                    trackAdEvent("rewardedVideo", screenName, "open", "null");
                                    RewardedVideoDialog rewardedVideoDialog = new RewardedVideoDialog();
                                    rewardedVideoDialog.setAdData(c);
                                    // counted, so maxNumberToShow excludes it once reached
                                    c.setRank(c.getTotalAccess() + 1);
                                    campaignRepository.save(c);
                                    if (openUpgrade) {
                                        rewardedVideoDialog.enableReturnToMain();
                                    }
                                    // The tag joins the screen name with RewardedVideo, for
                                    // example mainRewardedVideo for screen main.
                                    rewardedVideoDialog.show(fragmentManager, screenName + "RewardedVideo");
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    // leaving the main screen drops the cached campaigns
                    if (screenName.equalsIgnoreCase(ScreenNames.screenNames.get(Main.class.getName()))) {
                        // Resetting started lets the next state 0 sync again; nulling the static
                        // cache makes the next reloadCampaigns(false) in any instance reread
                        // storage.
                        started = false;

                        if (campaigns != null) {
                            campaigns.clear();
                        }
                        campaigns = null;
                    }

                    break;
            }
        }
    };

    private Runnable resumeTask = new Runnable() {

        @Override
        public void run() {
            // Forces a cache reload after the sync succeeds, then clears both listeners on the
            // sync object.
            reloadCampaigns(true);
            adLoader.setSuccessListener(null);
            adLoader.setErrorListener(null);
        }
    };

    private Runnable pauseTask = new Runnable() {

        @Override
        public void run() {
            adLoader.setSuccessListener(null);
            adLoader.setErrorListener(null);
        }
    };

    /**
     * Returns the live list, not a copy, holding the campaigns found for the first enter search.
     */
    public List<CampaignControl> getCampaigns() {
        return this.enterCampaigns;
    }

    /**
     * An exact, case-sensitive match against every referrer gathered so far; false until a search
     * has met an excludeReferrers condition.
     */
    public boolean isExcludedReferrer(String referrer) {
        return excludedReferrers.contains(referrer);
    }

    /**
     * Activity hosts report the bare ad type; fragment hosts extend it with the locale, the device
     * user type and the network type, so a US English locale yields rewardedVideo-en_US-, followed
     * by the user type, a dash and the network type.
     */
    private void trackAdEvent(String adType, String screen, String action, String adResult) {
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        if (activity != null) {
            EventReporter.sendEvent(activity, adType, screen, action, adResult);
        } else if (fragmentHost != null) {
            EventReporter.sendEvent(fragmentHost.getContext(), adType + "-" + locale + "-" + userSettings.getCfgProperty("deviceUserType") + "-" + AppUtils.getNetworkType(context), screen, action, adResult);
        }
    }

    /** The screens' add buttons ask with the button's id; the click campaigns are keyed by fabAddAlert. */
    public boolean showFullscreen(int buttonId) {
        return checkClickCampaigns();
    }

    public boolean clearAdSession() {
        return checkClickCampaigns();
    }

    /**
     * The first call finds click campaigns for the screen name click and keeps them for this
     * manager's life. Every call then opens the upgrade screen for each SubscriptionPopup campaign
     * with a click event at the screen mapped from fabAddAlert, returning true if any was opened.
     */
    public boolean checkClickCampaigns() {
        // The resource entry name of the id is the key looked up in ScreenNames.
        String fabAddAlert = context.getResources().getResourceEntryName(R.id.fabAddAlert);
        boolean found = false;
        if (!clickCampaignsLoaded) {
            if (clickCampaigns == null) {
                enterCampaigns = new ArrayList<>();
            }

            // Ensures the static cache is loaded, since a state 5 notice may have set it to null.
            reloadCampaigns(false);
            clickCampaigns = findCampaigns(1, "click");

            clickCampaignsLoaded = true;
        }

        for (CampaignControl c : clickCampaigns) {
            if (c == null || !c.hasEventAt("click", ScreenNames.screenNames.get(fabAddAlert))) {
                continue;
            }

            if (c.isEligible(context, userTier)) {
                continue;
            }
            if (c.getType().equalsIgnoreCase("SubscriptionPopup")) {
                trackAdEvent("subscriptionPopup", "click", "resumed", "null");
                openUpgradeScreen("click");
                found = true;
            }
        }

        return found;
    }
}
