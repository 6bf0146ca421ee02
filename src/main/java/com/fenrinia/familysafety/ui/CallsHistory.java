/*
 * Shows one device's call history as a list, topped by a header with an HTML name line, a
 * description, a time and the device avatar. The device id comes from the intent extras, or else
 * from InviteStore; if no device resolves, the activity finishes before building any views.
 * loadCalls asks the CallStore for a cursor of that device's calls, binds it through a new
 * CallsAdapter and closes the previous cursor. It runs in onCreate and again in every onResume,
 * and onDestroy closes whichever cursor is current.
 */
package com.fenrinia.familysafety.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.calls.CallStore;
import com.brarinix.fenrinia.api.calls.CallStoreFactory;
import com.brarinix.fenrinia.api.device.DeviceRepository;
import com.brarinix.fenrinia.api.model.DeviceInfo;
import com.brarinix.fenrinia.api.storage.InviteStore;
import com.brarinix.fenrinia.api.util.TimeUtil;
import com.fenrinia.familysafety.adapters.CallsAdapter;
import com.fenrinia.familysafety.general.ZmApplication;
import com.fenrinia.familysafety.ui.analytics.Analytics;
import com.fenrinia.familysafety.ui.factory.ActionBarHelper;
import com.fenrinia.familysafety.ui.factory.DeviceAvatar;
import com.fenrinia.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CallsHistory extends Activity implements Observer {

	private Context context;

	private ListView conversationList;

	private CallsAdapter adapter;

	private CallStore messageStore;
	protected DeviceInfo device;

	/**
	 * The cursor currently backing the adapter; this activity owns it, swaps it in loadCalls and
	 * closes it in onDestroy.
	 */
	private Cursor cursor;

	private LayoutInflater inflater;

	private String htmlDescription;

	private String messageDescription;

	private Integer timestamp;

	private ActionBarHelper headerHelper;

	/**
	 * Passed to bindDeviceSimple when the avatar is bound.
	 */
	private final int mode = 0;
	private final int modeAlt = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.calls_history);

		Bundle bundle = getIntent().getExtras();
		inflater = LayoutInflater.from(context);

		headerHelper = new ActionBarHelper(this, context);
		headerHelper.setIcon(R.drawable.ic_w_call);
		headerHelper.setTitle(R.string.call_history);

		// The extras take priority; InviteStore is consulted only when no "deviceId" extra was
		// given.
		String deviceId = null;
		if (bundle != null) {
			htmlDescription = bundle.getString("htmlDesc");
			messageDescription = bundle.getString("messageDesc");
			// getInt returns 0 when the extra is absent, so timestamp is non-null whenever any
			// extras exist and would then format server time 0.
			timestamp = Integer.valueOf(bundle.getInt("timestamp"));
			deviceId = bundle.getString("deviceId");
		}

		if (deviceId == null) {
			deviceId = InviteStore.getInstance(this).getString("deviceId");
		}

		if (deviceId != null) {
			device = DeviceRepository.getInstance(this).getDevice(deviceId);
		}
		// Returning here skips all view setup; onDestroy still runs, and its null check copes with
		// the cursor that was never opened.
		if (device == null) {
			finish();
			return;
		}
		conversationList = (ListView) findViewById(R.id.lvSmsConversationList);
		messageStore = CallStoreFactory.getInstance(context);

		loadCalls();

		TextView tvNameDesc = (TextView) findViewById(R.id.tvNameDesc);

		TextView tvDesc = (TextView) findViewById(R.id.tvDesc);

		TextView tvTime = (TextView) findViewById(R.id.tvTimelineTime);

		tvNameDesc.setVisibility(View.VISIBLE);
		tvDesc.setVisibility(View.VISIBLE);

		if (htmlDescription != null) {
			tvNameDesc.setText(Html.fromHtml(htmlDescription));
		}

		tvDesc.setText(messageDescription);

		// "kk" is the 1–24 hour, so a call at 00:30 shows as "24:30".
		if (timestamp != null) {
			int dateFromServer = timestamp.intValue();
			Date date = new Date(TimeUtil.fromServerTime(dateFromServer));

			Calendar test = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("kk:mm");
			test.setTime(date);
			tvTime.setText(sdf.format(test.getTime()));
		}

		LinearLayout llAvatar = (LinearLayout) findViewById(R.id.llDeviceAvatar);

		// Inflated with no parent, then attached to llAvatar; clearName removes the name shown by
		// the simple binding.
		DeviceAvatar avatar = (DeviceAvatar) inflater.inflate(R.layout.device_avatar, null);
		avatar.bindDeviceSimple(device, mode);
		avatar.clearName();

		llAvatar.addView(avatar);
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
		Analytics.trackEvent("open", "callList_actSelf");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen; a null item leaves the result true without calling super.
		boolean result = true;

		if (item != null) {

			switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void update(Observable observable, Object data) {
	}
	
	/**
	 * The old cursor is closed only after the new adapter is set, so the list is never bound to a
	 * closed cursor. On first launch onCreate and onResume both call this, so the query runs
	 * twice.
	 */
	private void loadCalls() {
		Cursor oldCursor = cursor;
		cursor = messageStore.getCallsCursor(device.getDeviceId());
		adapter = new CallsAdapter(context, cursor, device);
		conversationList.setAdapter(adapter);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled after closing so the cursor is not closed a second time.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	public void onResume() {
		super.onResume();
		ZmApplication.activityResumed();
		loadCalls();
	}

	public void onPause() {
		super.onPause();
		ZmApplication.activityPaused();
	}
}
