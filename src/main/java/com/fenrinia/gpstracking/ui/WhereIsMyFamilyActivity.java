package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brarinix.fenrinia.api.device.Device;
import com.brarinix.fenrinia.api.service.InviteService;
import com.brarinix.fenrinia.api.service.InviteServiceFactory;
import com.brarinix.fenrinia.api.tracking.LocationRequester;
import com.fenrinia.gpstracking.AppState;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.FamilyMemberAdapter;
import com.fenrinia.gpstracking.general.AdLoader;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.Analytics;
import com.fenrinia.gpstracking.ui.factory.ActionBarFactory;

import java.util.List;

/**
 * Lists the family's devices with a check-in button for each, and loads ads into the ad layout no
 * more than once per instance.
 */
public class WhereIsMyFamilyActivity extends Activity {
	public ZmApplication app;
	final int limit = 10;
	InviteService familyService;
	LinearLayout adMobLayout;
	/**
	 * Static, so it is shared by every instance: true from onResume until onStop.
	 */
	public static boolean resumed = false;
	AdLoader adManager;
	Context activityContext;
	boolean adsLoaded = false;

	final Handler updateHandler = new FamilyUpdateHandler(this);

	/**
	 * Removes all member views and builds the family list again.
	 */
	static void reloadFamilyList(WhereIsMyFamilyActivity activity) {
		// refreshFamilyList only appends views, so the layout is emptied first; without this,
		// every member would be listed twice.
		if (activity.getWindow().getDecorView() != null) {
			((LinearLayout) activity.findViewById(R.id.familyMemberLinearLayout))
					.removeAllViews();
			activity.refreshFamilyList();
		}
	}

	/**
	 * Loads the ads into the ad layout, only once.
	 */
	static void loadAds(WhereIsMyFamilyActivity activity) {
		// The flag keeps repeated calls from creating and loading a second AdLoader.
		if (!activity.adsLoaded) {
			activity.adManager = new AdLoader(activity, activity);
			activity.adManager.load(activity.adMobLayout);
			activity.adsLoaded = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.where_is_my_family);
		new ActionBarFactory(this, this).setTitle(R.string.where_is_my_family_title);
		adMobLayout = (LinearLayout) findViewById(R.id.llAdmob);
		refreshFamilyList();
		activityContext = this;
	}

	/**
	 * Adds one view per device to the layout without clearing it, so it relies on the layout being
	 * empty. That holds in onCreate; reloadFamilyList clears the layout first. The service is
	 * created only on the first call.
	 */
	final void refreshFamilyList() {
		if (familyService == null)
			familyService = InviteServiceFactory.getInstance(getBaseContext());
		final List listFamily = familyService.getDevices();
		String myid = familyService.getCurrentDevice().getDeviceId();
		FamilyMemberAdapter familyMemberAdapter = new FamilyMemberAdapter(this, listFamily);
		familyMemberAdapter.setHandler(updateHandler);
		familyMemberAdapter.setMemberClickListener(new MemberClickListener(this, this));
		familyMemberAdapter.setCheckinClickListener(new CheckinClickListener(this, this));
		LinearLayout familyMembersLayout = (LinearLayout) findViewById(R.id.familyMemberLinearLayout);

		for (int i = 0; i < listFamily.size(); i++) {

			final View view = familyMemberAdapter.getView(i, null,
					familyMembersLayout);
			familyMembersLayout.addView(view);
			Device device = (Device) listFamily.get(i);
			String key = device.getDeviceId();
			// A pending check-in entry decides the label even for this device: true shows the
			// waiting label, false shows the ask label. With no entry, this device gets "check in
			// now" and every other device gets "ask".
			if (AppState.pendingCheckins.containsKey(key)) {
				if ((Boolean) AppState.pendingCheckins.get(key)) {
					((Button) view.findViewById(R.id.btnAskCheckin))
							.setText(getString(R.string.ask_checkin_waiting_button));
				} else {
					((Button) view.findViewById(R.id.btnAskCheckin))
							.setText(getString(R.string.ask_a_checkin_sub));
				}
			} else {
				if (key.equals(myid)) {
					((Button) view.findViewById(R.id.btnAskCheckin))
							.setText(getString(R.string.checkin_now_label));
				} else {
					((Button) view.findViewById(R.id.btnAskCheckin))
							.setText(getString(R.string.ask_a_checkin_sub));
				}

			}
			// Add spacing above each member view
			LinearLayout.LayoutParams innerLayoutparams = (LinearLayout.LayoutParams) view
					.getLayoutParams();
			// setMargins takes pixels, so the gap is 20 px whatever the screen density.
			innerLayoutparams.setMargins(0, 20, 0, 0);
			view.setLayoutParams(innerLayoutparams);
			view.requestLayout();
		}
	}

	@Override
	protected void onStart() {
		Analytics.activityStart(this);
		Analytics.trackEvent("open", "whereIsMyFamily_actSelf");
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		app = (ZmApplication) getApplication();
		ZmApplication.updateForegroundState();
		// The Handler is created on the main thread in onResume, so the refresh task runs there
		// 200 ms after resuming.
		new Handler().postDelayed(new ResumeRefreshTask(this), 200);
	}

	public final void requestLocations() {
		LocationRequester requester = new LocationRequester(
				ZmApplication.appContext);
		requester.request();
		ZmApplication.registerLocationCallback(new LocationRequestCallback(this));
	}

	public static AlertDialog.Builder buildCheckinDialog(Device item, Context ctx) {

		// The "|device_name|" placeholder in the string resource is replaced with the device name.
		// The dialog is not cancelable, so it closes only through its single button.
		String dialogMessage = ctx.getString(R.string.dialog_checkin_message)
				.replace("|device_name|", item.getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.dialog_checkin_title);
		builder.setMessage(dialogMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_checkin_button,
				new CheckinDialogClickListener());

		return builder;

	}
	
}
