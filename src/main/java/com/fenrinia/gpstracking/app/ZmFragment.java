/*
 * Base fragment that sends lifecycle and visibility codes to listeners keyed by screen name: 0
 * view created, 1 start, 2 resume, 3 pause, 4 stop, 5 destroy, and 6 or 7 from onHiddenChanged.
 * Before several of these it checks the host activity's intent extras, mapping each key through
 * ScreenNames and asking its AdCampaignManager whether that label is an excluded referrer.
 * ZmActivity.showFragment calls onReady when it re-shows an already added instance.
 */
package com.fenrinia.gpstracking.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenrinia.gpstracking.ads.AdCampaignManager;
import com.fenrinia.gpstracking.app.listeners.ValueListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ZmFragment extends Fragment {


    private boolean resumed = false;

    private HashMap<String, ValueListener> listeners;

    private AdCampaignManager adManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // resumed is reset only here, not in onStop, so code 2 is sent once per created view and
        // later resumes of the same view send nothing.
        resumed = false;

        if (adManager == null) {
            adManager = new AdCampaignManager(this);
        }

        // With an excluded-referrer extra in getActivity()'s intent, create, start, resume and hide events
        // are skipped; show (7), pause, stop and destroy are still sent.
        if (intentHasAdExtra(getActivity().getIntent())) {
            return;
        }

        notifyListeners(getScreenName(), 0);
    };

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);

        // The parameter is Fragment's hidden flag, so true (now hidden) sends 7 and false (shown
        // again) sends 6; with an excluded-referrer extra only the false case is skipped.
        if (!isVisibleToUser && intentHasAdExtra(getActivity().getIntent())) {
            return;
        }

        if (isVisibleToUser) {
            notifyListeners(getScreenName(), 7);
        } else {
            notifyListeners(getScreenName(), 6);
        }
    }

    @Override
    public void onStart() {
	    super.onStart();

	    if (intentHasAdExtra(getActivity().getIntent())) {
            return;
        }

	    notifyListeners(getScreenName(), 1);
    }

    public void onReady() {}

	@Override
	public void onResume() {
		super.onResume();

        if (resumed) return;
        // Set before the extra check, so a resume skipped for the extra still uses up the single
        // code 2.
        resumed = true;

        if (intentHasAdExtra(getActivity().getIntent())) {
            return;
        }

        notifyListeners(getScreenName(), 2);
	}

	@Override
	public void onPause() {
		super.onPause();

		notifyListeners(getScreenName(), 3);
	}

	@Override
	public void onStop() {
		super.onStop();

		notifyListeners(getScreenName(), 4);
	};

	@Override
	public final void onDestroy() {
	    // Final, so subclasses cannot override it; it removes only the listener under this
	    // fragment's own screen name.
	    super.onDestroy();

	    notifyListeners(getScreenName(), 5);
	    String screenName = getScreenName();
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(screenName);
		}
	};

	// Passes the event code to every listener
	private void notifyListeners(String screenName, int value) {
		if (listeners == null) return;
		Set<Entry<String, ValueListener>> listenerSet = listeners.entrySet();
		for (Iterator<Entry<String, ValueListener>> iterator = listenerSet.iterator(); iterator.hasNext();) {
			Entry<String, ValueListener> mapItem = iterator.next();
			ValueListener listener = mapItem.getValue();
			if (listener != null) {
				listener.notifyValue(screenName, value);
			}
		}
	}

	/**
	 * Name of the screen, passed to the listeners and used as the key of its listener.
	 */
	public abstract String getScreenName();

	public final void addListener(String screenName, ValueListener listener) {
		if (listeners == null) listeners = new HashMap<String, ValueListener>();
		if (listeners.containsKey(screenName)) {
			listeners.remove(screenName);
		}
		listeners.put(screenName, listener);
	}

	public final AdCampaignManager getAdManager() { return adManager; }

    private boolean intentHasAdExtra(Intent intent) {
        if (intent == null) {
            return false;
        }

        return bundleHasAdExtra(intent.getExtras());
    }

    private boolean bundleHasAdExtra(Bundle extras) {
        if (extras == null) {
            return false;
        }

        boolean excludeAdCampaign = false;
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            // Each extra key is first translated through ScreenNames, so requestedRealTime is
            // checked as realTime; a key with no entry passes null.
            if (adManager.isExcludedReferrer(ScreenNames.screenNames.get(key))) {
                Object value = extras.get(key);
                // A Boolean extra gives its own value and any other type counts as true; the last
                // matching key in keySet order decides, so a later false can undo an earlier true.
                if (value instanceof Boolean) {
                    excludeAdCampaign = (Boolean) value;
                } else {
                    excludeAdCampaign = true;
                }
            }
        }

        return excludeAdCampaign;
    }

}
