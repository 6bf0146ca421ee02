/*
 * Base activity that reports its lifecycle as integer codes to listeners registered by screen name
 * and, when the activity is Main, hosts ZmFragment screens in R.id.content_frame. Each callback
 * passes getScreenName() and a code, 0 for create through 5 for destroy, to every listener.
 * showFragment hides the current fragment, shows or adds the requested one tagged with its simple
 * class name, pushes it on the back stack and records current and previous fragments in static
 * fields shared by all instances. onActivityResult hands each result to Fortumo billing and then
 * to the current fragment.
 */
package com.fenrinia.gpstracking.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.billing.FortumoBillingManager;
import com.fenrinia.gpstracking.ads.AdCampaignManager;
import com.fenrinia.gpstracking.app.listeners.ValueListener;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.Main;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ZmActivity extends AppCompatActivity {

	/**
	 * Limits code 2 to the first resume after create or stop; a pause then resume without stop
	 * sends 3 but no second 2.
	 */
	private boolean resumed = false;
	public static ZmFragment currentFragment = null;
	public static ZmFragment previousFragment = null;

	private HashMap<String, ValueListener> listeners;
	private AdCampaignManager adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resumed = false;

		if (adManager == null) {
			adManager = new AdCampaignManager(this);
		}

		// Only listeners already added by this point receive code 0, since the map is created
		// lazily in addListener.
		notifyListeners(getScreenName(), 0);
	};

	@Override
	protected void onStart() {
	    super.onStart();

	    notifyListeners(getScreenName(), 1);
    }

	@Override
	protected void onResume() {
		super.onResume();

		if (resumed) return;
		resumed = true;

		notifyListeners(getScreenName(), 2);
	}

	@Override
	protected void onPause() {
		super.onPause();

		notifyListeners(getScreenName(), 3);
	}

	@Override
	protected void onStop() {
		super.onStop();

		resumed = false;
		notifyListeners(getScreenName(), 4);
	};

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    resumed = false;

	    notifyListeners(getScreenName(), 5);

	    String screenName = getScreenName();
		if (listeners != null && listeners.size() > 0) {
			// Drops only the listener stored under this activity's own screen name; listeners
			// under other names stay.
			listeners.remove(screenName);
		}
	};

	// Passes the lifecycle event code (0 = created ... 5 = destroyed) to every listener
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

	public final void openFragment(ZmFragment fragment) {
		showFragment(fragment, null);
	}

	public final void openFragmentWithArgs(ZmFragment fragment, Bundle args) {
		showFragment(fragment, args);
	}

	private void showFragment(final ZmFragment zmFragment, final Bundle args) {

		// Case-insensitive match on the simple name "Main"; every other activity returns without
		// showing anything.
		if (!getScreenName().equalsIgnoreCase(Main.class.getSimpleName())) {
			return;
		}

		if (zmFragment == null) {
			return;
		}

		if (isFinishing()) {
			return;
		}

		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it there.
		runOnUiThread(new Runnable() {
			public void run() {

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				ft.isEmpty();

				// Tags are simple class names, so at most one fragment per class is found; when it
				// is already added, that existing instance is shown and given args, not the one
				// passed in.
				if (fm.findFragmentByTag(zmFragment.getClass().getSimpleName()) != null && fm.findFragmentByTag(zmFragment.getClass().getSimpleName()).isAdded()) {
					if (currentFragment != null) {
						final Fragment currentFragmentTmp = fm.findFragmentByTag(currentFragment.getClass().getSimpleName());
						if (currentFragmentTmp != null)
							ft.hide(currentFragmentTmp);
					}

					final Fragment fragmentTmp = fm.findFragmentByTag(zmFragment.getClass().getSimpleName());
					if (args != null && fragmentTmp != null) {
						fragmentTmp.setArguments(args);
					}
			   		if (fragmentTmp != null) {
			   			ft.show(fragmentTmp);
			   			if(fragmentTmp instanceof ZmFragment){
			   				((ZmFragment)fragmentTmp).onReady();
			   			}
	   				}
				} else {
					if (currentFragment != null) {
						final Fragment currentFragmentTmp = fm.findFragmentByTag(currentFragment.getClass().getSimpleName());
						if (currentFragmentTmp != null)
							ft.hide(currentFragmentTmp);
					}

					if (args != null) {
						zmFragment.setArguments(args);
					}

					if (zmFragment != null) {
						ft.add(R.id.content_frame, zmFragment, zmFragment.getClass().getSimpleName());
						ft.show(zmFragment);
					}
				}

				if (zmFragment != null) {
					ft.addToBackStack(zmFragment.getClass().getSimpleName());
					ft.commit();

					// currentFragment is set to the passed object even when an earlier instance
					// with the same tag was shown; later lookups go by its class tag, so the next
					// call still hides the shown one.
					previousFragment = currentFragment;
					currentFragment = zmFragment;
				}

				ZmApplication.onActivityVisible();
			}
		});
	}

	public abstract String getScreenName();

	public final void addListener(String screenName, ValueListener listener) {
		// One listener per screen name; adding under an existing name replaces the old listener.
		if (listeners == null) listeners = new HashMap<String, ValueListener>();
		if (listeners.containsKey(screenName)) {
			listeners.remove(screenName);
		}
		listeners.put(screenName, listener);
	}

	/**
	 * Null until onCreate has run.
	 */
	public final AdCampaignManager getAdManager() { return adManager; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(ZmActivity.class.getName(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		FortumoBillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
		// A shown fragment that started a screen through its activity gets the answer.
		if (currentFragment != null && currentFragment.getActivity() == this) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
