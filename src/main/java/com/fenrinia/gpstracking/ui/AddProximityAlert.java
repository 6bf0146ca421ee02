/*
 * An Android screen for placing a circular proximity alert on a Google Map, sizing it, naming it,
 * choosing the devices it watches and saving it to the alert repository. onCreate sets up the
 * stores and asks for the map, and onMapReady then calls loadAlert. loadAlert either opens the
 * alert named by the "id" extra or centres a new one on the selected device's last reading. Map
 * taps, the radius buttons and the address search (an HTTP geocoder) move or resize the circle.
 * saveAlert creates or updates the shared AlertConfig and commits it on a background thread. It
 * then either closes the screen or opens AddAlertInfo with request 1001, whose answer
 * applyAlertInfo writes back. The map must be ready before loadAlert, drawAlertArea or zoomToAlert
 * run, since each uses it directly.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.AlertConfig;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.brarinix.fenrinia.api.repository.RecordRepository;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.PopupLocationAdapter;
import com.fenrinia.gpstracking.adapters.items.SearchResultItem;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;
import com.fenrinia.gpstracking.ui.tutorial.TutorialDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import com.brarinix.fenrinia.api.util.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProximityAlert extends ZmActivity {
	/**
	 * Points at the latest created instance of this screen; it is static so the static helpers
	 * showAlertDialog and geocodeAddress can build dialogs and read settings.
	 */
	static Context appContext;

	private ImageView searchButton;

	private EditText searchField;
	/**
	 * The device whose id is stored under the "deviceId" setting; its last reading gives a new
	 * alert its starting centre.
	 */
	private Device selectedDevice;
	private Store deviceManager;
	private SettingsStore deviceIdStore;
	private String deviceId;

	ImageView increaseRadiusButton;
	ImageView decreaseRadiusButton;

	protected GoogleMap map;
	protected UiSettings mapSettings;
	protected BitmapDescriptor flagIcon;

	/**
	 * Null until an alert is opened by id or saved for the first time; saveAlert updates it when
	 * set and creates it when null.
	 */
	private AlertConfig currentAlert = null;
	private static View decorView;

	/**
	 * Centre of the alert circle; null means no point is chosen, which the save menu item checks
	 * before saving.
	 */
	protected LatLng alertCenter;
	Dialog resultsDialog;
	/**
	 * Device ids for the alert, kept as Strings; saveAlert casts every entry to String, and the
	 * place dialog and applyAlertInfo replace the whole content.
	 */
	List selectedDevices = new ArrayList();

	/**
	 * Read by onPrepareOptionsMenu, so each change is followed by invalidateOptionsMenu.
	 */
	protected int menuState = 1; // 1 - create, 2 - edit, 3 - cleared

	private RecordRepository alertStore;
	/**
	 * Only a loaded alert's "parameters"/"color" value changes it; saves write it as "rgb(r, g,
	 * b)", so the default black becomes "rgb(0, 0, 0)".
	 */
	private static int alertColor = Color.BLACK;
	/**
	 * Repository row id of the alert being edited; cleared at each loadAlert, set from the "id"
	 * extra or by the first save, and checked by onStop before committing.
	 */
	private static Long alertId = null;

	private Bundle extras;
	protected LayoutInflater layoutInflater;

	private AdapterView.OnItemClickListener locationItemClickListener;
	private String startTime = "00h00";
	private String endTime = "23h59";
	/**
	 * Circle radius in metres; the buttons move it in steps of 10 and keep it between minRadius
	 * and maxRadius.
	 */
	float radius = 300;
	float minRadius = 100;
	float maxRadius = 10000;

	public ProgressDialog progressDialog;

	/**
	 * Title picked in the place dialog; when non-empty, saveAlert copies it to the alert's title.
	 */
	String alertName = "";

	Activity activity;

	private ReadingService locationManager;

	/**
	 * Listener that defines behavior when the map should be redrawn
	 */
	public OnClickListener clickListener = new OnClickListener() {

		// Fixes the circle at the camera's current centre, switches the menu to edit, stops map
		// taps from moving it and saves; since radiusStep is false here, saveAlert also closes the
		// screen.
		@Override
		public void onClick(View view) {
			AnalyticsTracker.logEvent("clk", "proximityAlertDraw_drawingStop");
			loadDevices();
			alertCenter = map.getCameraPosition().target;
			drawAlertArea();
			menuState = 2;
			invalidateOptionsMenu();
			setMapClickListener(false);
			saveAlert(null, false);
		}
	};

	ZmApplication app;

	@Override
	public String getScreenName() {
		// Looks up the analytics screen name by this class's fully qualified name.
		return ScreenNames.screenNames.get(AddProximityAlert.class.getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_alert);

		// Both fields refer to this instance; decorView supplies the window token used to hide the
		// keyboard during a search.
		appContext = this;
		activity = this;

		decorView = getWindow().getDecorView();

		app = (ZmApplication) ((Activity) appContext).getApplication();

		// The stores are created from the context before the device lookup, which needs the stored
		// "deviceId" setting.
		this.locationManager = ReadingServiceFactory.create(appContext);
		this.deviceManager = DeviceManager.getStore(appContext);
		this.deviceIdStore = SettingsStoreFactory.create(appContext);
		this.deviceId = this.deviceIdStore.getValue("deviceId");
		this.selectedDevice = this.deviceManager.getByKey(this.deviceId);
		this.deviceManager = DeviceManager.getStore(appContext);

		this.actionBarHelper = new ToolbarManager(this, this, 1);
		actionBarHelper.setTitle(R.string.add_alert);

		((SupportMapFragment) this.getSupportFragmentManager()
				.findFragmentById(R.id.mfMapView)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				mapSettings = map.getUiSettings();
				// Starts at zoom level 15 before any alert is drawn.
				map.animateCamera(CameraUpdateFactory.zoomTo(15));
				map.setOnMarkerClickListener(markerClickListener);
				mapSettings.setZoomControlsEnabled(false);
				// Enables taps so the user can place a new centre right away.
				setMapClickListener(true);
				loadAlert();
			}
		});

		this.flagIcon = BitmapDescriptorFactory.fromResource(R.drawable.flag);

		this.alertStore = AlertRepository.getInstance(appContext);
		this.layoutInflater = (LayoutInflater) appContext
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		this.decreaseRadiusButton = (ImageView) this
				.findViewById(R.id.ivDecreaseAlertRadius);
		this.increaseRadiusButton = (ImageView) this
				.findViewById(R.id.ivIncreaseAlertRadius);

		this.decreaseRadiusButton
				.setOnClickListener(this.decreaseClickListener);
		this.increaseRadiusButton
				.setOnClickListener(this.increaseClickListener);

		// A picked search result gets a marker and camera move, then the results dialog that
		// showSearchResults stored is closed.
		this.locationItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SearchResultItem item = (SearchResultItem) parent
						.getItemAtPosition(position);
				showAddressMarker(item.getLatitude(), item.getLongitude(), item.getAddress());
				resultsDialog.dismiss();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before onMapReady has run the map is null, and loading is left to that callback.
		if (this.map != null) {
			loadAlert();
		}
	}

	/**
	 * Opens the alert of the "id" extra, or centres a new one on the device's last reading. Runs
	 * once the map is ready, and again on each resume.
	 */
	private void loadAlert() {

		// Cleared on each load; it gets a value again only from the "id" extra or from the first
		// save of a new alert.
		alertId = null;

		this.extras = this.getIntent().getExtras();

		// Opens a stored alert: its devices, radius, colour and points replace the screen's
		// current values.
		if ((this.extras != null) && this.extras.containsKey("id")) {
			this.alertId = this.extras.getLong("id");
			this.currentAlert = this.alertStore.findById(this.alertId.longValue());

			List devices = this.currentAlert.getDevices();
			if (devices != null) {
				this.selectedDevices.clear();
				int j = devices.size();
				for (int i = 0; i < j; i++) {
					// Stored device ids are Integers but are kept here as Strings. saveAlert
					// casts every entry to String, and showPlaceSetupDialog matches them against
					// getDeviceId().
					this.selectedDevices.add(((Integer) devices.get(i))
							.toString());
				}
			}

			// The stored threshold becomes the radius the buttons later step from.
			this.radius = this.currentAlert.getDistanceThreshold();

			this.alertColor = ApiUtils.parseColor(this.currentAlert.getInfo(
					"parameters", "color"));
			// Clears anything drawn before, so only the stored alert's flag and circle remain.
			this.map.clear();

			// Each point is an object with "lat" and "lon", as geoPointToJson writes it; every
			// point redraws the circle, so the last one sets the centre, and each schedules a zoom
			// after 1000 ms.
			JSONArray geoPoints = this.currentAlert.getRawPoints();

			if (geoPoints != null) {
				int size = geoPoints.length();
				for (int i = 0; i < size; i++) {
					try {
						JSONObject point = (JSONObject) geoPoints.get(i);
						double lat = point.getDouble("lat");
						double lon = point.getDouble("lon");

						this.alertCenter = new LatLng(lat, lon);
						drawAlertArea();
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								zoomToAlert();
							}
						}, 1000);
					} catch (Exception e) {
						getClass().getName();
						String msg = "loadAlert() ERROR:" + e.getMessage();
					}
				}

				// A loaded alert shows the details item in the menu.
				menuState = 2;

				this.invalidateOptionsMenu();
				// The map tap listener ignores taps while isLoading is true.
				this.isLoading = false;
			}
		} else if (this.alertCenter == null) {
			// With no devices chosen, every stored device is added.
			if (this.selectedDevices.isEmpty()) {
				this.loadDevices();
			}

			// Fallback centre, used when the device has no last reading or the reading has no
			// location.
			LatLng position = new LatLng(40.778462, -73.968598);
			Reading locationItem = this.locationManager
					.getLastReading(this.selectedDevice.getDeviceId());

			if (locationItem != null) {
				Location deviceLocation = locationItem.getLocation();

				if (deviceLocation != null) {
					position = new LatLng(deviceLocation.getLatitude(),
							deviceLocation.getLongitude());
				}
			}

			this.alertCenter = position;

			// The camera moves after a 1000 ms delay: first to zoom 15, then to the centre.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					AddProximityAlert.this.map
							.moveCamera(CameraUpdateFactory.zoomTo(15));
					AddProximityAlert.this.map
							.moveCamera(CameraUpdateFactory
									.newLatLng(AddProximityAlert.this.alertCenter));
				}
			}, 1000);
		}

		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 500);

		// The search widgets are looked up and their listeners set again on each load.
		this.searchField = (EditText) this
				.findViewById(R.id.etSearchLocation);
		this.searchButton = (ImageView) this
				.findViewById(R.id.ivSearchButtonGo);

		this.searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchAddress();
			}
		});

		// Any editor action starts a search; returning false leaves the key's default handling in
		// place.
		this.searchField.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				searchAddress();
				return false;
			}
		});

		// Keeps the top 140 dp of the map out of the area the camera and map controls use.
		this.map.setPadding(0, AppUtils.dpToPx(140, appContext), 0, 0);
	}

	/**
	 * Hides the keyboard and searches only with a connection: non-empty text starts a
	 * SearchLocationTask, empty text does nothing, and offline shows an error dialog.
	 */
	public final void searchAddress() {
		if (this.searchField != null) {
			AppUtils.hideKeyboard(appContext, decorView.getWindowToken());

			String textEdt = this.searchField.getText().toString();
			ConnectivityManager connMgr = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			boolean isConnected = networkInfo != null
					&& networkInfo.isConnectedOrConnecting();

			if (isConnected) {
				if (!TextUtils.isEmpty(textEdt)) {
					try {
						new SearchLocationTask(this, textEdt)
								.execute();
					} catch (Exception e) {
						appContext.getClass().getName();
					}
				}

			} else {
				AlertDialog.Builder builder2 = new AlertDialog.Builder(
						appContext);
				builder2.setTitle(appContext
						.getString(R.string.signin_conn_error_title));
				builder2.setMessage(appContext
						.getString(R.string.pass_recovery_error));
				builder2.setPositiveButton(
						appContext.getString(android.R.string.cancel), null);
				builder2.show();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each start opens an analytics session, which onStop ends, and shows the tutorial in its
		// basic mode.
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "proximityAlertDraw_actSelf");
		showAlertDialog(false);
	}

	/**
	 * Shows the tutorial dialog; the menu's tutorial item opens it in advanced mode.
	 */
	private static void showAlertDialog(Boolean openAdvancedMode) {
		TutorialDialog inf = new TutorialDialog(appContext, 1);
		if (openAdvancedMode) {
			inf.openAdvancedMode();
		}
		inf.show();
	}

	public final void showNoDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(appContext.getString(R.string.no_device_selected));
		builder.setMessage(appContext.getString(R.string.need_select_devices));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	@Override
	public void onStop() {
		// When an alert row exists, the repository is committed on a new thread so stopping does
		// not wait on it; any exception there is ignored.
		super.onStop();

		AnalyticsTracker.endSession();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if (alertId != null) {
						AlertRepository.getInstance(AddProximityAlert.appContext).commit();
					}
				} catch (Exception e) {
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Steps the radius down by 10 m and clamps it at minRadius (105 becomes 95, then 100), then
	 * redraws, refits the camera and saves.
	 */
	private OnClickListener decreaseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			map.clear();
			AnalyticsTracker.logEvent("clk", "proximityAlertDraw_reduceRadius");
			map.addMarker(
					new MarkerOptions()
							.position(alertCenter)
							.icon(flagIcon)
							.anchor(0.03f,
									1.0f)

					);

			radius -= 10;
			if (radius < minRadius) {
				radius = minRadius;
			}

			drawAlertArea();
			zoomToAlert();
			// Set just before saveAlert so the save keeps the screen open; saveAlert clears it
			// again.
			radiusStep = true;
			saveAlert(null, false);
		}
	};

	/**
	 * Steps the radius up by 10 m and clamps it at maxRadius (9995 becomes 10005, then 10000),
	 * then redraws, refits and saves like the decrease button.
	 */
	private OnClickListener increaseClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			map.clear();
			AnalyticsTracker.logEvent("clk", "proximityAlertDraw_enlargeRadius");
			map.addMarker(
					new MarkerOptions()
							.position(alertCenter)
							.icon(flagIcon)
							.anchor(0.03f,
									1.0f)

					);

			radius += 10;
			if (radius > maxRadius) {
				radius = maxRadius;
			}
			drawAlertArea();
			zoomToAlert();

			radiusStep = true;
			saveAlert(null, false);
		}
	};

	protected boolean isLoading;

	/** Set by a radius step for its saveAlert, which then keeps the screen open. */
	private boolean radiusStep = false;

	/**
	 * Tapping a marker logs an edit or a new-alert event depending on whether radius is a real
	 * value other than -1, then saves and opens the details screen.
	 */
	public OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			if (!Float.isNaN(AddProximityAlert.this.radius)
					&& (AddProximityAlert.this.radius != -1)) {
				AnalyticsTracker.logEvent("clk", "proximityAlertDraw_editValues");
			} else {
				AnalyticsTracker.logEvent("clk", "proximityAlertDraw_createNewEmptyAlertNew");
			}
			saveAlert(null, true);
			return true;
		}
	};

	/**
	 * Dismissing is skipped when no progress dialog was ever shown.
	 */
	final Runnable dismissProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	final Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			showSearchProgress();
		}
	};

	private ToolbarManager actionBarHelper;

	/**
	 * false removes tap handling; true installs a listener that, when not loading, clears the
	 * alert and puts a flag at the tapped point. resetAlert leaves menuState at 3 even though 1 is
	 * set first; states 1 and 3 show the same menu items.
	 */
	private void setMapClickListener(boolean enabled) {
		if (!enabled) {
			this.map.setOnMapClickListener(null);
			return;
		}
		this.map.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				if (point != null) {
					if (!isLoading) {
						menuState = 1;

						invalidateOptionsMenu();

						resetAlert();

						alertCenter = point;
						// Only the flag is drawn here; the circle appears once drawAlertArea runs.
						map.addMarker(new MarkerOptions().position(alertCenter)
								.icon(flagIcon));
					}
				}
			}
		});
	}

	/**
	 * Redraws everything from alertCenter and radius; clearing the map also removes any search
	 * result marker.
	 */
	final void drawAlertArea() {
		map.clear();
		// The anchor puts the bottom edge of the flag icon, 3% in from its left side, on the
		// centre point.
		map.addMarker(
				new MarkerOptions()
						.position(alertCenter)
						.icon(flagIcon)
						.anchor(0.03f,
								1.0f)

		);
		CircleOptions circle = new CircleOptions()
				.center(alertCenter)
				.radius(radius)
				.strokeWidth(4)
				.strokeColor(
						appContext.getResources().getColor(
								R.color.red_alert_stroke))
				.fillColor(
						appContext.getResources().getColor(
								R.color.red_alert_fill));
		map.addCircle(circle);
	}

	/**
	 * Appends the id of every stored device to selectedDevices without clearing the list first.
	 */
	private void loadDevices() {
		Store deviceManager = DeviceManager.getStore(appContext);
		List<Device> devinceList = deviceManager.getAll();

		for (Device device : devinceList) {
			this.selectedDevices.add(device.getDeviceId());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_alert, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets the items shown for each menuState: erase stays hidden in all three states and save is
	 * always shown. Details appears only in state 2, where the tutorial is hidden. Items missing
	 * from the menu are skipped.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem erase = menu.findItem(R.id.menu_alert_erase);
		MenuItem detail = menu.findItem(R.id.menu_alert_details);
		MenuItem save = menu.findItem(R.id.menu_alert_save);
		MenuItem tutorial = menu.findItem(R.id.menu_alert_tutorial);

		switch (this.menuState) {
		case 1:
			if (erase != null) {
				erase.setVisible(false);
			}

			if (detail != null) {
				detail.setVisible(false);
			}

			if (save != null) {
				save.setVisible(true);
			}

			if (tutorial != null) {
				tutorial.setVisible(true);
			}
			break;
		case 2:

			if (erase != null) {
				erase.setVisible(false);
			}

			if (detail != null) {
				detail.setVisible(true);
				detail.setTitle(appContext.getString(
						R.string.card_control_detail)
						);
			}

			if (save != null) {
				save.setVisible(true);
			}

			if (tutorial != null) {
				tutorial.setVisible(false);
			}

			break;
		case 3:

			if (erase != null) {
				erase.setVisible(false);
			}

			if (detail != null) {
				detail.setVisible(false);
			}

			if (save != null) {
				save.setVisible(true);
			}

			if (tutorial != null) {
				tutorial.setVisible(true);
			}

			break;

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item != null) {
			switch (item.getItemId()) {
			// The home button closes the screen without saving.
			case android.R.id.home:
				AnalyticsTracker.logEvent("close",
						"proximityAlertDraw_menuOptions");

				finish();

				break;

			case R.id.menu_alert_erase:
				AnalyticsTracker.logEvent("clk", "proximityAlertDraw_cleanAlert");

				// The confirmation appears only outside the create state; choosing yes clears the
				// centre and the drawing.
				if (this.menuState != 1) {
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(appContext);
					builder.setMessage(R.string.do_you_want_clean_alert);
					builder.setPositiveButton(
							getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									resetAlert();
								}
							});
					builder.setNegativeButton(
							getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
				break;

			case R.id.menu_alert_save:
				// A new alert asks for a place name first, also once a radius step has saved it. An
				// opened one is saved directly.
				if (this.alertCenter != null) {
					if (this.currentAlert != null && this.extras != null && this.extras.containsKey("id")) {
						saveAlert(null, false);
					} else {
						showPlaceSetupDialog();
					}
				} else {
					// Without a centre nothing is saved; the dialog's OK button only closes it.
					String msg = appContext
							.getString(R.string.must_choose_point_map);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							appContext);
					builder.setMessage(msg);
					builder.setPositiveButton(
							appContext.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.create().show();
				}

				break;

			// Saves and then opens AddAlertInfo for the alert's details.
			case R.id.menu_alert_details:
				saveAlert(null, true);
				break;
			case R.id.menu_alert_tutorial:
				showAlertDialog(true);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	/**
	 * Forgets the centre and the drawing but keeps currentAlert and alertId, so a later save
	 * updates the same row; taps are re-enabled so a new centre can be picked.
	 */
	protected final void resetAlert() {
		this.alertCenter = null;
		this.map.clear();
		this.menuState = 3;
		setMapClickListener(true);
		this.invalidateOptionsMenu();
	}

	/**
	 * Builds the naming dialog: one radio button per place label in the layout, with the last
	 * assumed to be Other, a text field, and a checkbox for each device. Add rebuilds
	 * selectedDevices from the checked boxes and saves with a name stripped to letters and digits,
	 * so "Mom's House" becomes "MomsHouse".
	 */
	private void showPlaceSetupDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(appContext.getResources().getString(
				R.string.alert_place_setup
				));

		LinearLayout advancedLayout = (LinearLayout) this.layoutInflater
				.inflate(R.layout.popup_alert_place_setup, null);
		final RadioGroup placeList = (RadioGroup) advancedLayout
				.findViewById(R.id.rgPlaces);
		// The labels are copied so typed text can be matched against them.
		final ArrayList<String> defaultLocationsArray = new ArrayList<String>();
		final int howManyPlaces = placeList.getChildCount();
		for (int d = 0; d < howManyPlaces; d++) {
			RadioButton item = (RadioButton) placeList.getChildAt(d);
			defaultLocationsArray.add(item.getText().toString());
		}
		final EditText other = (EditText) advancedLayout
				.findViewById(R.id.etAlertText);
		other.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Typed text that matches no label checks the last option. The group listener is
				// removed first because on Other it clears the text field, which would wipe what
				// was just typed. A listener that keeps the text is installed in its place.
				if (!s.toString().equals("")
						&& !defaultLocationsArray.contains(s.toString())) {
					// a custom name selects the last option of the group
					placeList.setOnCheckedChangeListener(null);
					placeList.check(placeList.getChildAt(
							howManyPlaces - 1).getId());
					placeList.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							RadioButton checkedRadioButton = (RadioButton) group
									.findViewById(checkedId);
							if (checkedRadioButton.getText().toString()
									.equals(appContext.getString(R.string.Other))) {
								alertName = other.getText().toString()
										.replaceAll("[^a-zA-Z0-9]", "")
										.replace(" ", "_");
							} else {
								alertName = checkedRadioButton.getText()
										.toString().replaceAll("[^a-zA-Z0-9]",
												"").replace(" ", "_");
							}
						}
					});
				} else if (defaultLocationsArray.contains(s.toString())) {
					// Typed text equal to a label checks that label's radio button.
					for (int index = 0; index < defaultLocationsArray.size(); index++) {
						if (defaultLocationsArray.get(index).equals(
								s.toString())) {
							placeList.check(placeList.getChildAt(index).getId());
						}
					}
				}
				// Runs after every edit, including setText calls from the group listener; the Add
				// button sets the name again when Other is checked.
				alertName = "";
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		/* Lists the devices, checking the ones already selected */
		final LinearLayout devs = (LinearLayout) advancedLayout
				.findViewById(R.id.llDevicesList);
		List<Device> listDevices = deviceManager.getAll();
		for (Device d : listDevices) {
			// Devices without an id are left out; each box carries its device id as its tag, which
			// the Add button reads back.
			if (d != null && d.getDeviceId() != null) {
				CheckBox checkDevice = new CheckBox(appContext);
				checkDevice.setText(d.getName());
				checkDevice.setTag(d.getDeviceId());
				if (selectedDevices != null
						&& selectedDevices.contains(d.getDeviceId())) {
					checkDevice.setChecked(true);
				}
				devs.addView(checkDevice);
			}
		}

		builder.setView(advancedLayout);

		// Other clears and focuses the field and forces the keyboard open. Any other choice hides
		// the keyboard and copies its label into the field and into alertName.
		placeList.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checkedRadioButton = (RadioButton) group
						.findViewById(checkedId);
				if (checkedRadioButton.getText().toString()
						.equals(getString(R.string.Other))) {
					other.setText("");
					other.requestFocus();
					InputMethodManager mgr = (InputMethodManager) appContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					alertName = other.getText().toString();
				} else {
					InputMethodManager imm = (InputMethodManager) appContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(other.getWindowToken(), 0);
					other.setText(checkedRadioButton.getText().toString());
					alertName = checkedRadioButton.getText().toString();
				}
			}
		});

		builder.setPositiveButton(appContext.getResources().getString(
				R.string.add),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The device list is rebuilt before saveAlert, which writes it into the
						// alert.
						selectedDevices.clear();
						for (int c = 0; c < devs.getChildCount(); c++) {
							View child = devs.getChildAt(c);
							if (child instanceof CheckBox && ((CheckBox) child).isChecked()
									&& child.getTag() != null) {
								selectedDevices.add(child.getTag());
							}
						}
						String textOfRadioButton = "";
						RadioButton checkedRadioButton = (RadioButton) placeList
								.findViewById(placeList.getCheckedRadioButtonId());
						if (checkedRadioButton.getText().toString()
								.equals(appContext.getString(R.string.Other))) {
							alertName = other.getText().toString();
						} else {
							textOfRadioButton = checkedRadioButton.getText()
									.toString();
						}
						// When Other is checked, customName is taken from the typed text. The
						// typed text also reaches the alert through alertName, which saveAlert
						// passes to setName.
						if (checkedRadioButton.getText().toString().toLowerCase().equals(
								appContext.getString(R.string.Other)
										.toLowerCase())) {
							saveAlert(other.getText().toString()
									.replaceAll("[^a-zA-Z0-9]", "")
									.replace(" ", "_"), false);
						} else {
							saveAlert(textOfRadioButton.replaceAll(
									"[^a-zA-Z0-9]", "").replace(" ", "_"),
									false);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				appContext.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 1001 is the request code saveAlert uses for AddAlertInfo. An OK answer with data updates
		// the alert and closes the screen; any other result leaves it open.
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && this.currentAlert != null) {
					applyAlertInfo(data.getExtras());
				}
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/** Saves and syncs the details that AddAlertInfo answers with. */
	private void applyAlertInfo(Bundle info) {
		// The details screen's typeCode sets both the alert's type and its subtype.
		this.currentAlert.setTitle(info.getString("title"));
		this.currentAlert.setPlaceName(info.getString("placeName"));
		this.currentAlert.setType(info.getString("typeCode"));
		this.currentAlert.setSubtype(info.getString("typeCode"));
		this.startTime = info.getString("startTime");
		this.endTime = info.getString("endTime");
		this.currentAlert.setStartTime(startTime);
		this.currentAlert.setEndTime(endTime);
		// The returned device list replaces the current one and is also written into the alert.
		this.selectedDevices = new ArrayList(info.getStringArrayList("devices"));
		this.currentAlert.setDevices(new JSONArray(this.selectedDevices));
		JSONObject days = new JSONObject();
		// Each returned day key is stored with the value "1"; days not returned are left out of
		// the object.
		for (String day : info.getStringArrayList("days")) {
			try {
				days.put(day, "1");
			} catch (JSONException e) {
				Logger.log(getClass().getName(), e.getMessage());
			}
		}
		this.currentAlert.setDays(days);
		// Saves the updated alert and commits it on a background thread.
		saveAlert(null, false);
	}

	/**
	 * For east, north and south, finds the degree offset whose ground distance from the centre is
	 * within 1% of radius, and fits the camera to those points; west mirrors east. Each search
	 * doubles or halves the offset until it crosses the radius, then moves by half the last
	 * change. For 300 m north at the equator: 1° is far too long, halving reaches about 216 m,
	 * then 324 m, 270 m and 297 m, which stops.
	 */
	public final void zoomToAlert() {
		// center of the alert circle
		LatLng latLng = this.alertCenter;
		// circle radius in meters
		float targetDistance = radius;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		float[] resultArray = new float[1];

		// search the eastward offset whose distance from the center matches
		// the radius
		double bound = 1.0;
		double previousBound = 0.0;
		boolean wasAbove = false;
		while (true) {
			Location.distanceBetween(latLng.latitude, latLng.longitude,
					latLng.latitude, latLng.longitude + bound, resultArray);
			double nextBound;
			if (resultArray[0] - targetDistance < 0.0f) {
				if (!wasAbove) {
					// never over the radius yet: double the offset
					nextBound = 2.0 * bound;
				} else {
					nextBound = (bound - previousBound) / 2.0 + bound;
				}
				previousBound = bound;
			} else {
				// over the radius: step back half the last change
				nextBound = bound - (bound - previousBound) / 2.0;
				wasAbove = true;
			}
			// stop once the distance is within 1% of the radius
			if (!(Math.abs(resultArray[0] - targetDistance) > 0.01f * targetDistance)) {
				// East and its mirror point to the west both go into the bounds.
				builder.include(new LatLng(latLng.latitude, latLng.longitude
						+ bound));
				builder.include(new LatLng(latLng.latitude, latLng.longitude
						- bound));
				break;
			}
			bound = nextBound;
		}

		// same search towards the north
		wasAbove = false;
		previousBound = 0.0;
		bound = 1.0;
		while (true) {
			Location.distanceBetween(latLng.latitude, latLng.longitude,
					latLng.latitude + bound, latLng.longitude, resultArray);
			double nextBound;
			if (resultArray[0] - targetDistance < 0.0f) {
				if (!wasAbove) {
					nextBound = 2.0 * bound;
				} else {
					nextBound = (bound - previousBound) / 2.0 + bound;
				}
				previousBound = bound;
			} else {
				nextBound = bound - (bound - previousBound) / 2.0;
				wasAbove = true;
			}
			if (!(Math.abs(resultArray[0] - targetDistance) > 0.01f * targetDistance)) {
				builder.include(new LatLng(bound + latLng.latitude,
						latLng.longitude));
				break;
			}
			bound = nextBound;
		}

		// same search towards the south
		bound = 1.0;
		previousBound = 0.0;
		wasAbove = false;
		while (true) {
			Location.distanceBetween(latLng.latitude, latLng.longitude,
					latLng.latitude - bound, latLng.longitude, resultArray);
			double nextBound;
			if (resultArray[0] - targetDistance < 0.0f) {
				if (!wasAbove) {
					nextBound = 2.0 * bound;
				} else {
					nextBound = (bound - previousBound) / 2.0 + bound;
				}
				previousBound = bound;
			} else {
				nextBound = bound - (bound - previousBound) / 2.0;
				wasAbove = true;
			}
			if (!(Math.abs(resultArray[0] - targetDistance) > 0.01f * targetDistance)) {
				builder.include(new LatLng(latLng.latitude - bound,
						latLng.longitude));
				break;
			}
			bound = nextBound;
		}

		// Fits the bounds with 10 dp padding over a 1000 ms animation.
		LatLngBounds bounds = builder.build();
		int dpPadding = AppUtils.dpToPx(10, appContext);
		CameraUpdate mapPosition = CameraUpdateFactory.newLatLngBounds(bounds,
				dpPadding);
		this.map.animateCamera(mapPosition, 1000, null);
	}

	/**
	 * Wraps alertCenter as a single {"lat", "lon"} object in an array, the format loadAlert reads
	 * back.
	 */
	private JSONArray geoPointToJson() {
		JSONArray geoPoints = new JSONArray();

		JSONObject point = new JSONObject();

		try {
			point.put("lat", this.alertCenter.latitude);
			point.put("lon", this.alertCenter.longitude);

			geoPoints.put(point);
		} catch (JSONException e) {
			appContext.getClass().getName();
			String msg = "geoPointsToJSONArray() ERROR: " + e.getMessage();
		}

		return geoPoints;
	}

	/**
	 * Updates the existing alert or creates one with defaults, then stores it. With showInfoScreen
	 * it opens AddAlertInfo for a result. Otherwise it commits on a new thread and closes the
	 * screen, unless a radius step asked to stay.
	 */
	public final void saveAlert(String customName, boolean showInfoScreen) {
		if (this.currentAlert != null) {
			AnalyticsTracker.logEvent("clk",
					"proximityAlertDraw_editNewAlert");

			// Black, for example, is written as "rgb(0, 0, 0)".
			this.currentAlert.setColor("rgb(" + Color.red(alertColor) + ", "
					+ Color.green(alertColor) + ", " + Color.blue(alertColor)
					+ ")");
			// The created time is set again on every save, as Unix seconds.
			this.currentAlert.setCreatedTime(""
					+ ApiUtils.toUnixSeconds(Calendar.getInstance()));
			this.currentAlert.setPoints(geoPointToJson());

			// A sync since the last save (a radius step's) may have given the alert its server id.
			if (this.alertId != null) {
				AlertConfig stored = this.alertStore.findById(this.alertId.longValue());
				// Server id and status are copied only when the stored row has a positive row id.
				if (stored != null && stored.getRowId() > 0) {
					this.currentAlert.setAlertId(stored.getAlertId());
					this.currentAlert.setStatus(stored.getStatus());
				}
			}

			// Status stays "n" only while it is "n" or "q" and the alert id is still "0". Once a
			// sync gives it another id, for example "57", the next save sets it to "e".
			if ((this.currentAlert.getStatus()
					.equalsIgnoreCase("n") || this.currentAlert
					.getStatus().equalsIgnoreCase("q"))
					&& this.currentAlert
							.getAlertId().equalsIgnoreCase("0")) {
				this.currentAlert.setStatus("n");
			} else {
				this.currentAlert.setStatus("e");
			}

			this.currentAlert.setDistanceThreshold(this.radius);
			// The place dialog names an alert that a radius step has saved already.
			if (customName != null) {
				this.currentAlert.setCustomName(customName);
			}
			if (!TextUtils.isEmpty(alertName)) {
				this.currentAlert.setTitle(alertName);
			}
			// Devices are written as an array of id strings; an empty selection writes an empty
			// array.
			JSONArray devicesNotify = new JSONArray();
			if (!this.selectedDevices.isEmpty()) {
				for (Object device : this.selectedDevices) {
					devicesNotify.put((String) device);
				}
			}
			this.currentAlert.setDevices(devicesNotify);

			this.alertStore.save(currentAlert);

		} else {
			AnalyticsTracker.logEvent("clk", "proximityAlertDraw_newAlert");
			// A new alert starts with id "0", inactive, type and subtype "getCloseAway", status
			// "n", the current start and end times, and all seven days set to "1".
			this.currentAlert = new AlertConfig();
			this.currentAlert
					.setAlertId("0");
			this.currentAlert.setCreatedTime(""
					+ ApiUtils.toUnixSeconds(Calendar.getInstance()));
			this.currentAlert.setActive(0);
			this.currentAlert.setStartTime(startTime);
			this.currentAlert.setEndTime(endTime);

			this.currentAlert.setColor("rgb(" + Color.red(alertColor) + ", "
					+ Color.green(alertColor) + ", " + Color.blue(alertColor)
					+ ")");

			this.currentAlert.setDistanceThreshold(this.radius);
			this.currentAlert.setType("getCloseAway");
			this.currentAlert.setSubtype("getCloseAway");

			this.currentAlert.setPoints(geoPointToJson());

			this.currentAlert.setStatus("n");

			if (!TextUtils.isEmpty(alertName)) {
				this.currentAlert.setTitle(alertName);
			}
			JSONArray devicesNotify = new JSONArray();
			if (!this.selectedDevices.isEmpty()) {
				for (Object device : this.selectedDevices) {
					devicesNotify.put((String) device);
				}
			}
			this.currentAlert.setDevices(devicesNotify);
			JSONObject daysEnabled = new JSONObject();
			try {
				daysEnabled.put("sun", "1");
				daysEnabled.put("mon", "1");
				daysEnabled.put("tue", "1");
				daysEnabled.put("wed", "1");
				daysEnabled.put("thu", "1");
				daysEnabled.put("fri", "1");
				daysEnabled.put("sat", "1");
			} catch (JSONException e) {
				getClass().getName();
				String msg = "SpeedAlertScreen - saveAlert() - Error: "
						+ e.getMessage();
			}
			this.currentAlert.setDays(daysEnabled);

			// customName may be null here, as it is for saves from a radius step, a marker tap or
			// the draw button.
			this.currentAlert.setCustomName(customName);
			this.currentAlert.setStartTime(startTime);
			this.currentAlert.setEndTime(endTime);
			// The row id returned by the repository becomes the static alertId, which later saves,
			// onStop and the details screen use.
			this.alertId = this.alertStore.save(this.currentAlert);
			// Later saves (a radius step, the place name) update this row.
			this.currentAlert.setRowId(this.alertId);
		}

		if (showInfoScreen) {
			Intent i = new Intent(appContext, AddAlertInfo.class);

			if (this.alertId != null) {
				// The row id is sent under both "id" and "alertSavedId".
				i.putExtra("id", this.alertId);
			}
			if (this.alertId != null) {
				i.putExtra("alertSavedId", this.alertId);
			}
			i.putExtra("radius", radius);
			// The details screen reads and answers these extras by the same names.
			i.putExtra("title", this.currentAlert.getTitle());
			i.putExtra("placeName", this.currentAlert.getPlaceName());
			i.putExtra("typeCode", this.currentAlert.getType());
			i.putExtra("startTime", startTime);
			i.putExtra("endTime", endTime);
			i.putExtra("devices", new ArrayList<String>(this.selectedDevices));
			ArrayList<String> days = new ArrayList<String>();
			// Sends only the days from R.array.days_values that the alert's day object reads as
			// true.
			for (String day : getResources().getStringArray(R.array.days_values)) {
				if (this.currentAlert.getDays().optBoolean(day)) {
					days.add(day);
				}
			}
			i.putExtra("days", days);

			// The request code matches the 1001 case in onActivityResult.
			startActivityForResult(i, 1001);
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					AlertRepository.getInstance(AddProximityAlert.appContext).commit();

				}
			};
			// The commit runs on its own thread so the UI thread does not wait on it.
			new Thread(r).start();

			// A radius step saves the alert and stays on the map.
			if (!radiusStep) {
				finish();
			}
			radiusStep = false;
		}
	}

	/**
	 * Null coordinates show an address-not-found dialog. Otherwise the earlier search marker is
	 * replaced, so at most one shows, and the camera zooms to level 16 on the result.
	 */
	public final void showAddressMarker(Double lat, Double lon, String address) {
		if (lat != null && lon != null) {
			if (this.searchMarker != null) {
				this.searchMarker.remove();
			}

			this.searchMarker = this.map.addMarker(new MarkerOptions()
					.position(new LatLng(lat, lon)).title(address));

			CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(
					lat, lon), 16);

			this.map.animateCamera(camera);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setMessage(appContext
					.getString(R.string.address_not_found));
			builder.setPositiveButton(
					appContext.getString(android.R.string.ok), null);
			builder.show();
		}
	}

	Marker searchMarker;

	/**
	 * Shows the results in a list dialog; the dialog is kept in resultsDialog so the item click
	 * listener can close it.
	 */
	protected final void showSearchResults(List locations) {
		View popupView = this.layoutInflater.inflate(
				R.layout.popup_locations, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(appContext.getString(R.string.search_results));

		builder.setView(popupView);
		builder.setCancelable(true);

		PopupLocationAdapter adapter = new PopupLocationAdapter(
				appContext, locations);

		ListView optionsList = (ListView) popupView
				.findViewById(R.id.lvPopupOptions);
		optionsList.setOnItemClickListener(this.locationItemClickListener);
		optionsList.setAdapter(adapter);

		this.resultsDialog = builder.create();
		this.resultsDialog.setCanceledOnTouchOutside(true);
		this.resultsDialog.show();
	}

	/**
	 * Requests the geocoder URL and turns each entry of the JSON "results" array into a
	 * SearchResultItem built from formatted_address and geometry.location lat/lng. A null address,
	 * a failed request or an unparsable body gives an empty list. It does network I/O, so Android
	 * requires it to run off the main thread.
	 */
	public static List geocodeAddress(String addressS) {
		try {
			List addressList = new ArrayList();
			if (addressS != null) {
				InputStream is = null;

				StringBuilder responseText = new StringBuilder();

				// The geocoder's address is the setting "geocodeURL", so a run or a test can point it
				// at its own server.
				String geocodeUrl = SettingsStoreFactory.create(appContext).getValue("geocodeURL");
				if (TextUtils.isEmpty(geocodeUrl)) {
					geocodeUrl = "http://maps.google.com/maps/api/geocode/json";
				}
				// The default locale is appended as the language, for example "&language=en_US".
				String address = geocodeUrl + "?address="
						+ URLEncoder.encode(addressS, "UTF-8")
						+ "&sensor=true&language="
						+ Locale.getDefault();
				URL url = new URL(address);
				// The search text is URL-encoded, so an address with spaces, "&" or "#" stays
				// one parameter, e.g. "5th Ave" is sent as "5th+Ave".
				URI uri = url.toURI();
				try {

					addressS = addressS.replaceAll(" ", "%20");

					HttpPost httppost = new HttpPost(uri);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response;
					response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();

					int i;
					// The body is read one byte at a time, and each byte is appended as one char.
					while ((i = is.read()) != -1) {
						responseText.append((char) i);
					}
					is.close();

				} catch (ClientProtocolException e) {

				} catch (IOException e) {

				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				// Starts empty so a failed read or parse leaves no "results" and returns an empty
				// list.
				JSONObject json = new JSONObject();

				try {
					String encoding = "UTF-8";
					String targetEncoding = "ISO-8859-1";
					String decodeMsg = responseText.toString();
					byte[] bs = new String(decodeMsg.getBytes(encoding))
							.getBytes(targetEncoding);
					json = new JSONObject(new String(bs));

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// One malformed entry ends the loop; the items added before it are still returned.
				try {
					if (json.has("results")) {
						JSONArray ar = json.getJSONArray("results");
						int locationCount = ar.length();

						for (int i = 0; i < locationCount; i++) {
							JSONObject obj = ar.getJSONObject(i);
							addressList
									.add(new SearchResultItem(
											obj.getString("formatted_address"), obj
													.getJSONObject("geometry")
													.getJSONObject("location")
													.getDouble("lat"), obj
													.getJSONObject("geometry")
													.getJSONObject("location")
													.getDouble("lng")));
						}
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return addressList;
		} catch (Exception e) {
			// checked exceptions (bad URL, URI or encoding) leave unchanged
			throw AddProximityAlert.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * The progress dialog cannot be cancelled by the user; dismissProgressRunnable closes it.
	 */
	protected final void showSearchProgress() {
		this.progressDialog = new ProgressDialog(appContext);
		this.progressDialog.setMessage(appContext
				.getString(R.string.searching_location));
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	/**
	 * The cast to T is erased at runtime, so a checked exception is rethrown as it is without
	 * being declared; the RuntimeException return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
