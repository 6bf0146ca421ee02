/*
 * Shows one agenda event read-only: title, place, date and time, repeat rule, notification type,
 * the devices it concerns and a small map of its place. onCreate loads the event from the
 * MessageRepository by the eventKey extra and fills the views. If no event is found, the views
 * stay unfilled and onPostResume finishes the screen. The place JSON read in onCreate is kept in
 * placeJson, so that MapReadyHandler, called once the lite map is ready, can place a marker and
 * show the map container. onStart and onStop open and close an analytics session.
 */
package com.fenrinia.gpstracking.ui;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewEventActivity extends ZmActivity {
	
	/**
	 * Set only when the event's place has both an address and a name; without it MapReadyHandler
	 * draws no marker.
	 */
	private JSONObject  placeJson = null;
	private Context context;
	private TextView eventNameView;
	private TextView addressView;
	private TextView dateView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView repeatView;
	private TextView notificationsView;
	private TextView addressNameView;
	private GoogleMap googleMap;
	private MapFragment mapFragment;
	private FrameLayout mapContainer;
	private LinearLayout startTimeRow;
	private LinearLayout endTimeRow;
	/**
	 * Null when the key is missing or the lookup throws; onPostResume then closes the activity.
	 */
	private GroupFilter event;
	private ToolbarManager  actionBarHelper;
	private RecyclerView devicesList;
	private DeviceSlotAdapter devicesAdapter;

	@Override
	public final String getScreenName() {
		return ScreenNames.screenNames.get(ViewEventActivity.class.getName());
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Covers the case where onCreate could not load the event, in which case none of the event
		// views were filled.
		if(event == null) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_event2);					
		eventNameView = (TextView) findViewById(R.id.tvEventNameLabel);
		addressView = (TextView) findViewById(R.id.tvAddressEvent);
		dateView = (TextView) findViewById(R.id.tvFullDate);
		startTimeView = (TextView) findViewById(R.id.tvTimeStart);
		endTimeView = (TextView) findViewById(R.id.tvEndtime);
		repeatView = (TextView) findViewById(R.id.tvRepeat);
		notificationsView = (TextView) findViewById(R.id.tvNotifications);
		addressNameView = (TextView) findViewById(R.id.tvAddressEventName);
		mapContainer = (FrameLayout) findViewById(R.id.flPlaceMap);
		startTimeRow = (LinearLayout) findViewById(R.id.llStartTime);
		endTimeRow = (LinearLayout) findViewById(R.id.llEndTime);
		
		if(devicesAdapter == null) {
			devicesList = (RecyclerView) findViewById(R.id.devicesRecyclerView);
			// emptyClickListener makes taps on a device do nothing here; empty slots are disabled,
			// and the item width comes from the screen width.
			devicesAdapter = new DeviceSlotAdapter(this, emptyClickListener, false);
			int[] screenSize = AppUtils.getScreenSize(this);
			devicesAdapter.setItemWidth(screenSize[0]);
			devicesAdapter.disableEmptySlots();
			devicesAdapter.setIconSize(48);
			devicesAdapter.setItemBackgroundRes(R.drawable.bg_white_circle);
			devicesAdapter.loadDevices();
			devicesList.setAdapter(devicesAdapter);
			LinearLayoutManager devicesListLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
			devicesList.setLayoutManager(devicesListLayoutManager);
		} else {
			devicesAdapter.refresh();
		}
		
		Bundle bundle = getIntent().getExtras();
		
		context = this;
		actionBarHelper = new ToolbarManager(this, this, 1);
		actionBarHelper.setTitle(R.string.agenda_event);
	
		// Any failure, including a missing extras bundle, is swallowed and leaves event null.
		try {
			String eventKey = bundle.getString("eventKey");
			MessageRepository mr = MessageRepositoryFactory.create(this);
			event = mr.getMessageByKey(eventKey);
		} catch (Exception e) {
		}

		if (event != null) {
			GroupFilter selectedEvent = event ;
			// familyPermission events take their title from AgendaEditorBase.getStatusTitle
			// instead of the stored title.
			if(selectedEvent.getType().equals("familyPermission")){
				eventNameView.setText(AgendaEditorBase.getStatusTitle(selectedEvent));
			}else{
				eventNameView.setText(selectedEvent.getTitle());
			}

			startTimeView.setText("");
			endTimeView.setText("");
			repeatView.setText("");
			String eventAddress = "";
			String placeName = "";
			
			// the place name and coordinates are only read when the place has an address
			try {
				eventAddress = selectedEvent.getPlace().getString("address");
				try {
					// If the name cannot be read, placeJson stays null, so an address alone shows
					// as text but gets no map.
					placeName = selectedEvent.getPlace().getString("name");
					placeJson = selectedEvent.getPlace();
				} catch(Exception e) {
					placeName = "";
				}
			} catch(Exception e) {
				eventAddress ="";
			}
			
			if (!eventAddress.equals("")) {
				addressView.setText(eventAddress);
			} else {
				addressView.setText(getString(R.string.main_no_location));
			}
			
			if (!placeName.equals("")) {
				addressNameView.setText(placeName);
			} else {
				addressNameView.setVisibility(View.GONE);
			}
			
			MessageRepository mr = MessageRepositoryFactory.create(this);
			// isOnlyG1 events mark every known device as active; other events mark only their
			// participants. The participant list is cast to ArrayList, so getParticipantIds must
			// return one.
			if(selectedEvent.isOnlyG1()){
				DeviceManager deviceManager = DeviceManager.getInstance(context);
				List<Device> allDevices = deviceManager.getDevices();
				ArrayList<String> allDeviceIds = new ArrayList<String>();
				for(Device device : allDevices){
					allDeviceIds.add(device.getDeviceId());
				}
				devicesAdapter.setActiveMembers(allDeviceIds);
			} else {
				List<String> recieverList = selectedEvent.getParticipantIds();
				devicesAdapter.setActiveMembers((ArrayList<String>) recieverList);
			}
			
			Calendar startTime = Calendar.getInstance();
			// The stored start and end go through ApiUtils.secondsToMillis because Calendar takes
			// milliseconds.
			startTime.setTimeInMillis(ApiUtils.secondsToMillis(selectedEvent.getStartTime()));
			
			Calendar endTime = Calendar.getInstance();
			endTime.setTimeInMillis(ApiUtils.secondsToMillis(selectedEvent.getEndTime()));
			
			// "HH" is the 24-hour clock, so 14:30 displays as "14:30".
			SimpleDateFormat sdf =  new SimpleDateFormat ("HH:mm");						
			String formatedTimeStart = getString(R.string.agenda_start_time_format).replace("|time|",sdf.format(startTime.getTime()));
			String formatedTimeEnd = getString(R.string.agenda_end_time_format).replace("|time|",sdf.format(endTime.getTime()));

			// All-day events hide the end row and show the all-day label in the start field.
			if(!selectedEvent.isAllDay()){
				startTimeView.setText(formatedTimeStart);
				endTimeView.setText(formatedTimeEnd);
			}else{
				endTimeRow.setVisibility(View.GONE);
				startTimeView.setText(context.getString(R.string.agenda_all_day));
			}			
										
			Calendar nextTime = Calendar.getInstance();
			// repeat type 4 marks an event that happens only once
			if(selectedEvent.getRepeatType() == 4){
				repeatView.setText(getString(R.string.agenda_once));	
				nextTime.setTimeInMillis(ApiUtils.secondsToMillis(selectedEvent.getStartTime()));
			}else{
				// For repeating events the value from getMessageType is used as the next start
				// time; -1 means there is none and leads to the no-repetition text below.
				int nextStartTime= mr.getMessageType(selectedEvent);
				if(nextStartTime == -1){
					nextTime = null;
				}else{
					nextTime.setTimeInMillis(ApiUtils.secondsToMillis(nextStartTime));
				}
				
				String[] repeatTypes = getResources().getStringArray(R.array.agenda_repeat_array);
				// Repeat types 0 to 3 index the repeat array directly; any other value leaves the
				// field blank, as set above.
				if (selectedEvent.getRepeatType() == 0) {
					repeatView.setText(repeatTypes[0]);	
				} else if (selectedEvent.getRepeatType() == 1) {
					repeatView.setText(repeatTypes[1]);
				} else if (selectedEvent.getRepeatType() == 2) {
					repeatView.setText(repeatTypes[2]);
				} else if (selectedEvent.getRepeatType() == 3) {
					repeatView.setText(repeatTypes[3]);
				}
			}
						
			if(nextTime == null) {
				dateView.setText(getString(R.string.agenda_no_repetion));
			} else {
				// All-day events show only the date; other events show date and time, both in the
				// default locale's default style.
				if(selectedEvent.isAllDay()){
					DateFormat df = SimpleDateFormat.getDateInstance();					
					dateView.setText(df.format(nextTime.getTime()));
				} else {
					DateFormat df = SimpleDateFormat.getDateTimeInstance();
					dateView.setText(df.format(nextTime.getTime()));
				}
			}
			
			String[] notificationTypes = getResources().getStringArray(R.array.agenda_notification_types);			
			// The notification type is used directly as an index into the array, so it must be
			// within the array's bounds.
			notificationsView.setText(notificationTypes[selectedEvent.getNotificationType()]);
			
			// MapFragment
			mapFragment = MapFragment.newInstance(new GoogleMapOptions().liteMode(true));
			FragmentTransaction mapTransaction = getFragmentManager().beginTransaction();
			mapTransaction.replace(R.id.flPlaceMap, mapFragment);
			mapTransaction.commit();
			mapFragment.getMapAsync(new MapReadyHandler());
		}	
	}
	
	/**
	 * Passed to the device adapter so taps on devices are ignored.
	 */
	public View.OnClickListener emptyClickListener = new View.OnClickListener() {
 		
 		@Override
 		public void onClick(View v) {
 		}
 	};
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "agendaView_actSelf");
	}

	@Override
	public void onStop() {
		AnalyticsTracker.endSession();
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(actionBarHelper!=null) {
			actionBarHelper.updateMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home closes the screen; super is still called afterwards at the return below.
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs once the map is available. It reads placeJson, which onCreate sets before calling
	 * getMapAsync.
	 */
	public final class MapReadyHandler implements OnMapReadyCallback {
		@Override
		public final void onMapReady(GoogleMap map) {
			map.clear();
			googleMap = map;
			googleMap.setPadding(10, 10, 10, 10);
			// Reuses the main map's mode setting: satellite selects the hybrid type, while any
			// other value or no value selects the normal type.
			String mapTypeFromPrefs = SettingsStoreFactory.create(context).getValue("uiMainMapMode");
			if(mapTypeFromPrefs != null && mapTypeFromPrefs.equalsIgnoreCase("satellite")) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			if (placeJson != null) {
				try {            
			        googleMap.clear();
			        
			        // A missing or non-numeric lat or lon throws JSONException, which is handled
			        // below.
			        double lat = placeJson.getDouble("lat");
			        double lon = placeJson.getDouble("lon");

			        LatLng locationLatLng = new LatLng(lat, lon);
			        googleMap.addMarker(
			        	new MarkerOptions()
			        		.position(locationLatLng)
			        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp))
			        		);
			        // Clears the marker and map click handlers so taps on the preview do nothing.
			        googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) null);
					googleMap.setOnMapClickListener((GoogleMap.OnMapClickListener) null);
			        
			        // Centers on the place first, then zooms to level 15 around that center.
			        CameraUpdate positionCamera = CameraUpdateFactory.newLatLng(locationLatLng);
					googleMap.moveCamera(positionCamera);
					CameraUpdate zoomCamera = CameraUpdateFactory.zoomTo(15.0F);
			        googleMap.moveCamera(zoomCamera);
			        
			        // The container is made visible only after the marker has been placed.
			        mapContainer.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					// place without coordinates: the map stays hidden
				}
			}
		}
	}
}
