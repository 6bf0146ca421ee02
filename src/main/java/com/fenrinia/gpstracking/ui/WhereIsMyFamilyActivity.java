/*
 * Shows the family as a list built from the device Store, one row per device, each row with a
 * check-in button whose label depends on CheckinPoller's pending map and on whether the row is
 * this device. Tapping a member hands its deviceId back to the opener. Tapping check-in either
 * asks this device for a fix or starts a CheckinPoller request for another device. Check-in
 * messages on updateHandler and new positions on a LocationRequestCallback both rebuild the list:
 * reloadFamilyList clears the layout, then refreshFamilyList runs again. Ads load once, 200 ms
 * after a resume. The static resumed flag is set in onResume and cleared in onStop, where the
 * location callback is also dropped.
 */
package com.fenrinia.gpstracking.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.fenrinia.gpstracking.CheckinPoller;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.FamilyMemberAdapter;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;

import java.util.List;

public class WhereIsMyFamilyActivity extends ZmActivity {
	public ZmApplication app;
	/**
	 * Used as the result code that MemberClickListener hands back to the opener, not as a count.
	 */
	final int limit = 10;
	Store familyService;
	LinearLayout adMobLayout;
	/**
	 * Static, so one flag is shared by every instance of this screen and can be read without a
	 * reference to one.
	 */
	public static boolean resumed = false;
	AdManager adManager;
	Context activityContext;
	/**
	 * Guards loadAds; once set it stays true for the life of this instance.
	 */
	boolean adsLoaded = false;

	/**
	 * A single handler per activity, given both to the adapter and to CheckinPoller, so that
	 * check-in messages reach this screen.
	 */
	final Handler updateHandler = new FamilyUpdateHandler(this);

	/**
	 * Removes all member views and builds the family list again.
	 */
	static void reloadFamilyList(WhereIsMyFamilyActivity activity) {
		// Clearing the layout first matters because refreshFamilyList only appends rows; without
		// removeAllViews each reload would add every member a second time.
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
		// The flag keeps repeated calls from creating and loading a second AdManager.
		if (!activity.adsLoaded) {
			activity.adManager = new AdManager(activity, activity);
			activity.adManager.showBannerAd(activity.adMobLayout);
			activity.adsLoaded = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.where_is_my_family);
		setTitle(R.string.where_is_my_family_title);
		adMobLayout = (LinearLayout) findViewById(R.id.llAdmob);
		// The first build fills the still empty layout; later builds go through reloadFamilyList,
		// which clears it first.
		refreshFamilyList();
		activityContext = this;
	}

	/**
	 * Asks the adapter for one row per device, in list order, and appends each row. The Store is
	 * fetched once and kept, so the handler and listeners can use familyService after the first
	 * call.
	 */
	final void refreshFamilyList() {
		if (familyService == null)
			familyService = DeviceManager.getStore(getBaseContext());
		final List listFamily = familyService.getAll();
		// Compared against each row's deviceId to tell this device's row from the others.
		String myid = familyService.getCurrentDevice().getDeviceId();
		FamilyMemberAdapter familyMemberAdapter = new FamilyMemberAdapter(this, null, this, listFamily);
		familyMemberAdapter.setHandler(updateHandler);
		familyMemberAdapter.setMemberClickListener(new MemberClickListener(this));
		familyMemberAdapter.setCheckinClickListener(new CheckinClickListener(this));
		LinearLayout familyMembersLayout = (LinearLayout) findViewById(R.id.familyMemberLinearLayout);

		for (int i = 0; i < listFamily.size(); i++) {

			final View view = familyMemberAdapter.getView(i, null,
					familyMembersLayout);
			familyMembersLayout.addView(view);
			Device device = (Device) listFamily.get(i);
			String key = device.getDeviceId();
			// Label choice: a device in the pending map shows the waiting label when its value is
			// true and the ask label when it is false. A device not in the map shows the
			// check-in-now label if it is this device, and the ask label otherwise.
			if (CheckinPoller.pendingDevices.containsKey(key)) {
				if (CheckinPoller.pendingDevices.get(key)) {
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
			// setMargins takes pixels, so the 20 is not scaled for screen density.
			innerLayoutparams.setMargins(0, 20, 0, 0);
			view.setLayoutParams(innerLayoutparams);
			view.requestLayout();
		}
	}

	@Override
	protected void onStart() {
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "whereIsMyFamily_actSelf");
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dropping the callback here stops LocationRequestCallback from rebuilding a list that is
		// no longer on screen.
		resumed = false;
		ZmApplication.setReadingReceivedCallback(null);
	}

	@Override
	public String getScreenName() {
		return "WhereIsMyFamilyActivity";
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		app = (ZmApplication) getApplication();
		ZmApplication.updateForegroundState();
		// Each resume posts a new task, but the adsLoaded flag turns every run after the first
		// into a no-op.
		new Handler().postDelayed(new ResumeRefreshTask(this), 200);
	}

	/**
	 * Asks the engine for a fresh fix when an engine exists, then registers a callback that
	 * rebuilds the list when a reading arrives. The callback is set even when the engine is null.
	 */
	public final void requestLocations() {
		LocationEngine requester = ZmApplication.getInstance().getDataAcquirer();
		if (requester != null)
			requester.acquireLocation(true);
		ZmApplication.setReadingReceivedCallback(new LocationRequestCallback(this));
	}

	public static AlertDialog.Builder buildCheckinDialog(Device item, Context ctx) {

		// The |device_name| placeholder is replaced by the device's name. The dialog cannot be
		// cancelled, so only its button, which just dismisses it, closes it.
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

	/** A check-in started (CheckinPoller.MSG_START) shows the dialog and the member's waiting label. */
	static final class FamilyUpdateHandler extends Handler {
		final WhereIsMyFamilyActivity activity;

		FamilyUpdateHandler(WhereIsMyFamilyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// A check-in's end (another member's answer is told only here) builds the list again.
			if (msg.what == CheckinPoller.MSG_DONE) {
				reloadFamilyList(activity);
				return;
			}
			// Any message code other than MSG_DONE and MSG_START is ignored.
			if (msg.what != CheckinPoller.MSG_START)
				return;
			// The device is looked up by the "deviceId" string in the message data. An unknown id
			// skips the dialog but still rebuilds the list, so the waiting label still shows.
			Device device = activity.familyService.getByKey(msg.getData().getString("deviceId"));
			if (device != null)
				buildCheckinDialog(device, activity).show();
			reloadFamilyList(activity);
		}
	}

	/** A member's history tap hands the member back to the opener: result 10 with its deviceId. */
	static final class MemberClickListener implements FamilyMemberAdapter.MemberListener {
		final WhereIsMyFamilyActivity activity;

		MemberClickListener(WhereIsMyFamilyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onMember(Device member) {
			activity.setResult(activity.limit, new Intent().putExtra("deviceId", member.getDeviceId()));
			activity.finish();
		}
	}

	/** This device checks in at once; another device is asked through CheckinPoller. */
	static final class CheckinClickListener implements FamilyMemberAdapter.MemberListener {
		final WhereIsMyFamilyActivity activity;

		CheckinClickListener(WhereIsMyFamilyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onMember(Device member) {
			// This device is told apart by comparing its deviceId with the Store's current device.
			if (member.getDeviceId().equals(activity.familyService.getCurrentDevice().getDeviceId())) {
				activity.requestLocations();
				Toast.makeText(activity, R.string.toast_own_checkin_message, Toast.LENGTH_LONG).show();
				return;
			}
			// Whether the position comes (told by the handler's MSG_DONE) or the time runs out, the list
			// is built again.
			Runnable reload = new LocationRequestCallback(activity);
			CheckinPoller.startCheckin(member, reload, reload, reload, activity.updateHandler, activity);
		}
	}

	/** Loads the ads once the resumed screen has settled. */
	static final class ResumeRefreshTask implements Runnable {
		final WhereIsMyFamilyActivity activity;

		ResumeRefreshTask(WhereIsMyFamilyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			loadAds(activity);
		}
	}

	/** A new position has come in: the list is built again to show it. */
	static final class LocationRequestCallback implements Runnable {
		final WhereIsMyFamilyActivity activity;

		LocationRequestCallback(WhereIsMyFamilyActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The callback may run off the UI thread, so the rebuild is posted onto it.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadFamilyList(activity);
				}
			});
		}
	}

	static final class CheckinDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
