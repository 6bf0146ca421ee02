package com.fenrinia.gpstracking.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.data.providers.NotificationsContract;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.cards.decoration.SpacingDecoration;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.ZmApplication;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends ZmFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int SELF_EVENTS_LOADER = 0x02;

	private Context context;

	private View rootView;
	private ViewHolder viewHolder;
	private SettingsStore settings;
	private ZmApplication app;
	private ZmActivity activity;
	private Fragment fragment;
	
	private Store deviceManager;
	private Device selfDevice;
	private Device selectedDevice;
	private CardsAdapter adapter;
	public int historyType = 1;

	public static boolean active = false;
	public static boolean smsScreenOpen = false;
	public static boolean callsHistoryShown = false;
	public static List<Integer> smsNotificationIds = new ArrayList<Integer>();
	public static List<Integer> callNotificationIds = new ArrayList<Integer>();
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = this;
	public boolean loaded = false;

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		try {
			int loadId = loader.getId();

			switch (loadId) {
			case SELF_EVENTS_LOADER:
				if (adapter != null) {
					if (cursor.getCount() > 0) {
						adapter.swapCursor(cursor);						
					} else {
						// show a placeholder card when there is no history
						String[] projection = new String[] { "_id", "_foreignId", "_status", "_cTime", "_timestamp", "_syncTime", "_eventType", "_jsonData" };
						MatrixCursor cursorEmpty = new MatrixCursor(projection);
						long time = System.currentTimeMillis() / 1000l;
						String jsonData = "";
						String textData = "";
						if (historyType == 1) {
							textData = getString(R.string.history_empty_notification_text);
						} else if (historyType == 2) {
							textData = getString(R.string.history_empty_notification_calls);
						}
						jsonData = "{\"deliveryTime\":null,\"status\":\"n\",\"severity\":\"normal\",\"eventType\":\"emptyTimeline\",\"place\":\"family-permission\",\"msg\":\"" + textData + "\",\"accessLevel\":\"o\",\"cTime\":\"1421695990\",\"statusTime\":\"1421696080\"}";
						cursorEmpty.addRow(new String[] { "0", "0", "a", Long.toString(time), "", "", "emptyTimeline", jsonData });
						adapter.changeCursor(cursorEmpty);
						adapter.notifyDataSetChanged();
					}
				} else {
					getLoaderManager().restartLoader(SELF_EVENTS_LOADER, null, loaderCallbacks);
				}
				break;
			}
		} catch (IllegalStateException exception) {
			Logger.error(getClass().getName(), "Error - getLoaderManager() - onLoadFinished.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.rootView = inflater.inflate(R.layout.history_screen, container, false);
		this.context = this.getActivity();
		this.app = ((ZmApplication) getActivity().getApplication());
		this.activity = (ZmActivity) this.getActivity();
		this.fragment = this;
		this.settings = SettingsStoreFactory.create(context);
		this.deviceManager = DeviceManager.getStore(context);
		selfDevice = deviceManager.getDevice();
		selectedDevice = selfDevice;
		initViews();
		
		if (Build.VERSION.SDK_INT >= 21) {
			((Main) getActivity()).getToolbarFactory().getToolbar().setElevation(0);
		}
		return this.rootView;
	}

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(HistoryFragment.class.getName());
	}

	private void initViews() {
		if (this.viewHolder == null) {
			this.viewHolder = new ViewHolder();
		}
		this.viewHolder.listView = (RecyclerView) rootView.findViewById(R.id.lvCards);
		this.viewHolder.listView.setLayoutManager(new LinearLayoutManager(context));
		int cardSpace = AppUtils.dpToPx(10, context);
		this.viewHolder.listView.addItemDecoration(new SpacingDecoration(cardSpace, cardSpace, cardSpace));

		this.viewHolder.devicesScroll = (HorizontalScrollView) rootView.findViewById(R.id.hsvDevicesList);
		this.viewHolder.devicesLayout = (LinearLayout) rootView.findViewById(R.id.llDevices);
	}

	@Override
	public final void onReady() {
		loaded = true;
		((Main) getActivity()).refreshNavigation();
		app.setCurrentScreen(21);
		((Main) activity).getToolbarFactory().getTabs().refresh();
		((Main) activity).syncNavigation();
		active = true;
		
		applySelection();
				
		deviceManager = DeviceManager.getStore(context);
		selfDevice = deviceManager.getDevice();
		initViews();
		if (Build.VERSION.SDK_INT >= 21) {
			((Main) getActivity()).getToolbarFactory().getToolbar().setElevation(0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((Main) getActivity()).refreshNavigation();
		if (this.isVisible()) {
			app.setCurrentScreen(21);
			if (historyType == 1) {
				((Main) getActivity()).getToolbarFactory().setTitle(R.string.sms_history);
			} else if (historyType == 2) {
				((Main) getActivity()).getToolbarFactory().setTitle(R.string.history_calls_title);				
			}
			((Main) activity).getToolbarFactory().getTabs().refresh();
			((Main) activity).syncNavigation();
		}
		
		if(!loaded) {
			this.getView().post(new
				Runnable() {
					public void run() {
						
						if (adapter == null) {
							adapter = new CardsAdapter(context, activity, (HistoryFragment) fragment);
					    	viewHolder.listView.setAdapter(adapter);
					    }
						  
						getLoaderManager().initLoader(SELF_EVENTS_LOADER, null, loaderCallbacks);
						// once the view is attached, so the first show applies the member and type it was opened with
						if (isVisible()) {
							applySelection();
						}
					}
				});
			
			active = true;
		}			
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			if (Build.VERSION.SDK_INT >= 21) {
				((Main) getActivity()).getToolbarFactory().getToolbar().setElevation(AppUtils.dpToPx(4, context));
			}
			HistoryFragment.resetFlags();
		} else {
			((Main) getActivity()).refreshNavigation();
			((Main) activity).getToolbarFactory().getTabs().refresh();
			((Main) activity).syncNavigation();
			active = true;
			applySelection();
			deviceManager = DeviceManager.getStore(context);
			selfDevice = deviceManager.getDevice();
			initViews();
			if (Build.VERSION.SDK_INT >= 21) {
				((Main) getActivity()).getToolbarFactory().getToolbar().setElevation(0);
			}
			getLoaderManager().restartLoader(SELF_EVENTS_LOADER, null, loaderCallbacks);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
		AnalyticsTracker.endSession();
		HistoryFragment.resetFlags();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
		case SELF_EVENTS_LOADER:
			Uri uri = new NotificationsContract(context).getContentUri();
			String[] projection = NotificationsContract.columns;
			
			String deviceId = selfDevice.getDeviceId();
			String selfSmsZmNotification = null;
			if (settings != null) {
				selfSmsZmNotification = settings.getValue("selfSmsZmNotification");
			}
			String selfCallsZmNotification = null;
			if (settings != null) {
				selfCallsZmNotification = settings.getValue("selfCallsZmNotification");
			}
			
			String sms = "_jsonData not like '%%smsArrived%%' OR (_jsonData like '%%smsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\"" + deviceId + "\"%%')";
			String calls = "_jsonData not like '%%callsArrived%%' OR (_jsonData like '%%callsArrived%%' AND _jsonData not like '%%\"senderDeviceId\":\"" + deviceId + "\"%%')";
			boolean allEvents = false;
			String freeFilter = "";
			if (selfSmsZmNotification == null || selfSmsZmNotification.equals("no")) {
				freeFilter += buildAndClause(freeFilter);
				freeFilter += " ( " + sms + " ) ";
				allEvents = true;
			}
			if (selfCallsZmNotification == null || selfCallsZmNotification.equals("no")) {
				freeFilter += buildAndClause(freeFilter);
				freeFilter += " ( " + calls + " ) ";
				allEvents = true;
			}
			
			// no additional custom filter is applied on this screen
			String customFilter = "";
			String where = "";
			if (TextUtils.isEmpty(customFilter) && customFilter.length() <= 0) {
				if (allEvents) {
					where = new StringBuilder()
							.append("_status in ('a','e','n','s','active','new','sync') ")
							.append("AND ( _jsonData like '%%device-timeline%%' )")
							.append(" AND ").append(freeFilter)
							.toString();
				} else {
					where = new StringBuilder()
							.append("_status in ('a','e','n','s','active','new','sync') ")
							.append("AND ( _jsonData like '%%device-timeline%%' )")
							.toString();
				}
			} else {
				if (allEvents) {
					where = new StringBuilder()
							.append("_status in ('a','e','n','s','active','new','sync') ")
							.append("AND ( _jsonData like '%%device-timeline%%' )")
							.append(" AND ( ")
							.append(customFilter)
							.append(" )")
							.append(" AND ").append(freeFilter)
							.toString();
				} else {
					where = new StringBuilder()
							.append("_status in ('a','e','n','s','active','new','sync') ")
							.append("AND ( _jsonData like '%%device-timeline%%' )")
							.append(" AND ( ").append(customFilter).append(" )")
							.toString();
				}
			}
			
			if (selectedDevice != null) {
				where += " AND ";
				where += " (_jsonData like '%senderDeviceId\":\"" + selectedDevice.getDeviceId() + "%') ";
			}
			
			String historyFilter = "";			
			historyFilter += "AND (";
			if (this.historyType == 1) {
				historyFilter += buildEventTypeFilter("smsArrived");
			} else if (this.historyType == 2) {
				historyFilter += buildEventTypeFilter("callsArrived");
			}
			historyFilter += " ) ";
			
			where += historyFilter;
						
			if (selfDevice.getCfgProperty("dontReceiveSmsDevices") != null && selfDevice.getCfgProperty("dontReceiveSmsDevices").equals("true")) {
				where += " AND ( _eventType NOT LIKE 'smsArrived' AND  _eventType NOT LIKE 'smsWords'  )";
			}
			if (selfDevice.getCfgProperty("dontReceiveCallsDevices") != null && selfDevice.getCfgProperty("dontReceiveCallsDevices").equals("true")) {
				where += " AND ( _eventType NOT LIKE 'callsArrived' )";
			}
				
			loader = new CursorLoader(context, uri, projection, where, null, "_timestamp desc");
			break;
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case SELF_EVENTS_LOADER:
			if (adapter != null) {
				adapter.swapCursor(null);
			}
			break;
		}
	}

	public View.OnClickListener deviceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Device device = (Device) v.getTag();
			selectedDevice = device;
			getLoaderManager().restartLoader(SELF_EVENTS_LOADER, null,
					loaderCallbacks);
			populateDevices();
		}
	};

	private void populateDevices() {
		this.viewHolder.devicesLayout.removeAllViews();
		
		int padding = AppUtils.dpToPx(8, context);
		View item = activity.getLayoutInflater().inflate(R.layout.history_screen_device_slot, null);
		if (this.selectedDevice == null) {
			item.setAlpha(1.0f);
		}
				
		ImageView iv = (ImageView) item.findViewById(R.id.ivAvatar);
		iv.setPadding(padding, padding, padding, padding);
		iv.setImageResource(R.drawable.ic_people_white_24dp);
		iv.setColorFilter(ContextCompat.getColor(context,R.color.base_color_primary));
		final TextView textView = (TextView) item.findViewById(R.id.tvTitle);
		textView.setText(context.getString(R.string.history_all_devices));
		item.setTag(null);
		item.setOnClickListener(this.deviceClickListener);
		this.viewHolder.devicesLayout.addView(item);
		
		for (final Device device : this.deviceManager.getAll()) {
			View item1 = activity.getLayoutInflater().inflate(R.layout.history_screen_device_slot, null);
			
			if (this.selectedDevice != null && device.getDeviceId().equalsIgnoreCase(this.selectedDevice.getDeviceId())) {
				item1.setAlpha(1.0f);
			}

			ImageView iv1 = (ImageView) item1.findViewById(R.id.ivAvatar);
			Bitmap avatar = device.getRoundedAvatar(context);
			if (avatar != null) {
				int avatarPadding = AppUtils.dpToPx(1, context);
				iv1.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
				iv1.setImageBitmap(avatar);
			} else {
				int avatarPadding = AppUtils.dpToPx(8, context);
				iv1.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
				iv1.setImageResource(R.drawable.ic_person_white_48dp);
				iv1.setColorFilter(ContextCompat.getColor(context,R.color.base_color_primary));
			}
			final TextView textView1 = (TextView) item1.findViewById(R.id.tvTitle);
			textView1.setText(device.getName());
			item1.setTag(device);
			item1.setOnClickListener(this.deviceClickListener);
			this.viewHolder.devicesLayout.addView(item1);
		}
	}

	private static String buildAndClause(String where) {
		return (!(TextUtils.isEmpty(where) && where.length() <= 0)) ? " AND " : "";
	}

	private static String buildEventTypeFilter(String... eventTypes) {
		StringBuilder eventTypeClause = new StringBuilder();
        eventTypeClause.append(" ");
		for (int index = 0; index <= 0; ++index) {
			eventTypeClause.append("_jsonData like '%eventType\":\"|type|%'".replace("|type|", eventTypes[index]));
		}
        eventTypeClause.append(" ");
		return eventTypeClause.toString();
	}
	
	private void applySelection() {
		String deviceId = activity.getIntent().getStringExtra("selectedHistoryDeviceId");
		selectedDevice = null;
		for (Device device : deviceManager.getAll()) {
			if (device.getDeviceId().equalsIgnoreCase(deviceId)) {
				selectedDevice = device;				
			}
		}
		
		historyType = activity.getIntent().getIntExtra("selectedHistoryScreen", 1);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (historyType == 1) {
			smsScreenOpen = true;
			((Main) getActivity()).getToolbarFactory().setTitle(R.string.sms_history);
			app.setCurrentScreen(1);
			if (smsNotificationIds != null) {
				for (Integer notId : smsNotificationIds) {
					nm.cancel(notId);
				}
				smsNotificationIds.clear();
			}
		} else if (historyType == 2) {
			callsHistoryShown = true;
			((Main) getActivity()).getToolbarFactory().setTitle(R.string.history_calls_title);
			app.setCurrentScreen(2);
			if (callNotificationIds != null) {
				for (Integer callNotId : callNotificationIds) {
					nm.cancel(callNotId);
				}
				callNotificationIds.clear();
			}
		}
		
		populateDevices();
		if (historyType == 2) {
			AnalyticsTracker.logEvent("open", "callList_actSelf");
		} else if (historyType == 1) {
			AnalyticsTracker.logEvent("open", "smsConversation_actSelf");
		}
		getLoaderManager().restartLoader(SELF_EVENTS_LOADER, null, loaderCallbacks);
	}
	
	private static void resetFlags() {
		smsScreenOpen = false;
		callsHistoryShown = false;
	}
	
	static final class ViewHolder {
		public RecyclerView listView;
		public HorizontalScrollView devicesScroll;
		public LinearLayout devicesLayout;
	}

}
