/*
 * Lists proximity alerts from a cursor as cards, each with a title, the names of its devices and a
 * lite-mode map of the alert's circle. Each bind converts the cursor row with the alert repository
 * and reloads all devices from the device store to build the names. It then puts a new
 * SupportMapFragment into a container whose view id comes from the adapter position, and
 * AlertMapCallback draws the circle once the map is ready. Tapping the card, the map or the menu's
 * edit entry opens AddProximityAlert with the row id and alert id. The remove entry asks for
 * confirmation, tags the alert with "d" and commits on a background thread.
 */
package com.fenrinia.gpstracking.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CursorRecyclerAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.AddProximityAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProximityAlertAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

	Context context;

	RecordRepository alertStore;
	/**
	 * Every Device from the device store; each bind reloads it, and describeDevices reads it.
	 */
	private List<Device> alerts = new ArrayList<Device>();
	private Store deviceStore;

	public ProximityAlertAdapter(Context context) {
		super(context, null);
		this.context = context;
		alertStore = AlertRepository.create(context);
		deviceStore = DeviceManager.getStore(context);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.proximity_alerts_line, viewGroup, false);
		return new ProximityAlertViewHolder(view);
	}


	@Override
	public final void bindView(final RecyclerView.ViewHolder v, Cursor cursor) {

		if (v instanceof ProximityAlertViewHolder) {
			final ProximityAlertViewHolder holder = (ProximityAlertViewHolder) v;
			final AlertConfig alertConfig = alertStore.toRecord(cursor);

			holder.titleText.setText(alertConfig.getTitle());
			// The alert id, row id and type as strings, set as the tag of the edit layout so that
			// code holding that view can read them back.
			final Map<String, String> stringMap = new HashMap<String, String>();
			stringMap.put("alertId", alertConfig.getAlertId());
			stringMap.put("id", String.valueOf(alertConfig.getRowId()));
			stringMap.put("alertType", String.valueOf(alertConfig.getType()));

			holder.iconType.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));


			alerts = deviceStore.getAll();
			String names = describeDevices(alertConfig.getDevices());

			holder.devicesText.setText(names);
			holder.editAlertLayout.setTag(stringMap);

			holder.moreOptionsIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
			holder.moreOptionsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(context, v);
					// Item ids 0 and 1 are the cases handled by the switch in the click listener
					// below.
					popup.getMenu().add(0, 0, 0, context.getString(R.string.edit));
					popup.getMenu().add(0, 1, 1, context.getString(R.string.remove));
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()){
							case 0:
								Intent intent = new Intent(context, AddProximityAlert.class);
								intent.putExtra("id", alertConfig.getRowId());
								intent.putExtra("alertId", alertConfig.getAlertId());
								context.startActivity(intent);
								break;
							case 1:
								// Only the row id is captured, and the alert is loaded again by id
								// when the user confirms, so the tag is set on the stored record.
								final long alertId = alertConfig.getRowId();
								AlertDialog deleteAlertDialog = new AlertDialog.Builder(context).create();
								deleteAlertDialog.setMessage(context.getResources().getString(R.string.confirm_delete));
								deleteAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Mark the alert for deletion, then commit the change off the main thread
										AlertConfig del_alertConfig = alertStore.findById(alertId);
										del_alertConfig.setTag("d");
										alertStore.saveWithFlush(del_alertConfig, true);
										AppUtils.hideKeyboardForActivity((Activity) context);


										Runnable runnable = new Runnable() {
											public void run() {
												// Gives the new thread a Looper, which any Handler
												// created on that thread during commit needs.
												Looper.prepare();
												AlertRepository.create(context).commit();
											}
										};
										Thread t = new Thread(runnable);
										t.setName(ProximityAlertAdapter.this.getClass().getName());
										t.start();


									}
								});
								deleteAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								deleteAlertDialog.show();
								break;

							default:
								break;
							}

							return true;
						}
					});

				}
			});

			holder.editAlertLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, AddProximityAlert.class);
					intent.putExtra("id", alertConfig.getRowId());
					intent.putExtra("alertId", alertConfig.getAlertId());
					context.startActivity(intent);
				}
			});

			// Any failure while building the map, such as an alert with no points, is logged, and
			// the card keeps its text without a map.
			try {
				// Derive a distinct view id for this card's map container
				holder.containerId = (holder.getAdapterPosition() + 10101010);
				// FragmentManager places a fragment by container view id, so each card gets its
				// own id from its position; position 3 gives 10101013.
				holder.mapContainer.setId(holder.containerId);
				Log.d("Tobias", "Tobias containerId: " + holder.containerId);

				FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();

				GoogleMapOptions options = new GoogleMapOptions();
				options.liteMode(true);

				// A recycled holder still owns the fragment from its earlier bind, and removing it
				// keeps a single map fragment in this container.
				if (holder.mapFragment != null) {
					fm.beginTransaction().remove(holder.mapFragment).commitAllowingStateLoss();
				}
				holder.mapFragment = SupportMapFragment.newInstance(options);
				// commitAllowingStateLoss lets the transaction run even after the activity has
				// saved its state, where a plain commit would throw.
				fm.beginTransaction().add(holder.containerId, holder.mapFragment).commitAllowingStateLoss();

				List<Location> points = alertConfig.getPoints();
				float radius = alertConfig.getDistanceThreshold();
				// Only the first point is used as the circle's centre, and the distance threshold
				// becomes the circle's radius in metres.
				Location point = points.get(0);
				AlertMapCallback alertMapCallback = new AlertMapCallback(point.getLatitude(), point.getLongitude(), radius, alertConfig);
				holder.mapFragment.getMapAsync(alertMapCallback);


			} catch (Exception e) {
				Log.e(getClass().getName(), "Error loading card map.");
			}
		} 
	}

	/**
	 * Joins the names of the stored devices whose numeric id is in the alert's list, separated by
	 * ", " and ended with "."; names follow the device store's order, not the list's. For example,
	 * ids [7, 3] with store order Phone(3) then Tablet(7) give "Phone, Tablet.". Null or empty
	 * inputs, or no match, give the no_device_selected string. Every stored device id must parse
	 * as an integer, because Integer.valueOf throws otherwise.
	 */
	private String describeDevices(List<Integer> devices) {
		String ret = context.getResources().getString(R.string.no_device_selected);

		if(null != alerts && null != devices) {	
			if(alerts.size() != 0 && devices.size() != 0){
				List<Device> devicesByKey = new ArrayList<Device>();
				for(Device d : alerts) {
					if(devices.contains(Integer.valueOf(d.getDeviceId()))) {
						devicesByKey.add(d);
					}
				}

				if(devicesByKey.size() > 0) {
					ret = "";
					int i = 1;
					for(Device d: devicesByKey) {
						ret += d.getName();
						// i counts from 1, so only the last name is followed by "." and each
						// earlier one by ", ".
						if(i == devicesByKey.size()) {
							ret += ".";
						} else {
							ret += ", ";
						}
						i++;
					}           
				}
			}
		} 
		return ret;
	}

	/**
	 * Draws one alert on a card's map when the map is ready, using the centre, radius and alert
	 * given to the constructor.
	 */
	public final class AlertMapCallback implements OnMapReadyCallback {

		Double latitude, longitude;
		float radius;
		AlertConfig alert;

		public AlertMapCallback(Double latitude, Double longitude, float radius, AlertConfig alert) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.alert = alert;
		}

		@Override
		public final void onMapReady(GoogleMap googleMap) {
			googleMap.clear();
			// A 15 dp top padding shifts the map's centre, and so the circle, down a little within
			// the card.
			googleMap.setPadding(0, AppUtils.dpToPx(15, context), 0, 0);

			LatLng latLng = new LatLng(latitude, longitude);
			CircleOptions circleOptions = new CircleOptions().center(latLng).radius(radius).strokeWidth(0.0F).strokeColor(ContextCompat.getColor(context, R.color.base_color_primary)).fillColor(ContextCompat.getColor(context, R.color.base_color_translucent));
			googleMap.addCircle(circleOptions);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

			// Zoom level that fits the circle's radius
			float mapZoom = (float) (16 - Math.log(((double)8 * circleOptions.getRadius()/500)) / Math.log(2));
			// The formula is 16 − log2(8r / 500): a 500 m radius gives 16 − 3 = 13, and each
			// doubling of the radius zooms out by one level.
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoom));

			String gMapType = null;
			gMapType = SettingsStoreFactory.create(context).getValue("uiMainMapMode");

			// Only a "satellite" setting, in any letter case, shows the hybrid map; a missing or
			// other value shows the normal map.
			if (gMapType != null && gMapType.equalsIgnoreCase("satellite")) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}

			// A tap anywhere on the map opens the same editor as the card and the menu's edit
			// entry.
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public final void onMapClick(LatLng clicked) {

					Intent intent = null;
					intent = new Intent(context, AddProximityAlert.class);
					intent.putExtra("id", alert.getRowId());
					intent.putExtra("alertId", alert.getAlertId());
					context.startActivity(intent);
				}
			});
		}
	}

	/**
	 * mapFragment and containerId start unset and are assigned in bindView, so they stay with the
	 * holder from one bind to the next.
	 */
	public static final class ProximityAlertViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout editAlertLayout;
		public TextView titleText;
		public TextView devicesText;
		public ImageView moreOptionsIcon;
		public ImageView iconType;
		public SupportMapFragment mapFragment;
		public FrameLayout mapContainer;
		public int containerId;

		public ProximityAlertViewHolder(View view) {
			super(view);
			this.editAlertLayout = (RelativeLayout) view.findViewById(R.id.rlEditAlert);
			this.titleText = (TextView) view.findViewById(R.id.tvAlertTitle);
			this.devicesText = (TextView) view.findViewById(R.id.tvAlertDevices);
			this.moreOptionsIcon = (ImageView) view.findViewById(R.id.ivMoreOptions);
			this.iconType = (ImageView) view.findViewById(R.id.ivIconType);
			this.mapContainer = (FrameLayout) view.findViewById(R.id.flMapContainer);
		}
	}


}
