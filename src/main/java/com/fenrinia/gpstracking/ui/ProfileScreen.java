/*
 * Shows one tracked device's profile and its latest location reading in two tabs, and lets the
 * logged-in user edit the name, birth date, gender and admin role, change the photo, call the
 * member or remove them. The static arguments bundle supplies the device id, tab and reading
 * timestamp. loadDevice resolves them into selectedDevice, loggedInDevice and isSelf.
 * refreshProfile then fills the permissions, photo, reading and input fields. Edits are compared
 * against the snapshot taken in populateFields to set dirty. The save happens only when the
 * fragment is hidden: the device's properties and birthday agenda event are written, then a
 * background thread persists the device. The four device callbacks on ZmApplication point at this
 * fragment while it is shown and are reset to null when it is hidden.
 */
package com.fenrinia.gpstracking.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.messages.MessageSinkFactory;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingService;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.cards.holders.RemoveDeviceCard;
import com.fenrinia.gpstracking.general.AdManager;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.factory.ChangePhoto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ProfileScreen extends ZmFragment
{

	/**
	 * Static, so every instance reads the same bundle; loadDevice reads the keys "deviceId",
	 * "selectedTab" and "readingTimestamp" from it on each show and refresh.
	 */
	public static Bundle arguments;
	/**
	 * Set by callClick just before callDevice, and reused when the call permission is granted
	 * later.
	 */
	private String phoneNumber;
	
	/**
	 * Maps the activity and battery-state strings found in readings to string resource ids; it is
	 * filled in onCreateView and looked up with exact, case-sensitive keys by getActivityLabel.
	 */
	public static HashMap<String, Integer> activityStringIds = new HashMap<String, Integer>();
	/**
	 * Unit suffixes passed to formatUnits for the accuracy label.
	 */
	public static String metersUnit = "m";
	public static String feetUnit = "ft";

	protected ImageView activityIcon;
	protected ImageView profilePhoto;
	
	protected TextView latitudeLabel;
	protected TextView longitudeLabel;
	protected FrameLayout mapContainer;
	protected TextView wifiLabel;
	protected TextView activityLabel;
	protected TextView lastSyncLabel;
	protected ImageView editIcon;
	protected LinearLayout profileDetailsLayout;
	protected LinearLayout actionButtonsPanel;
	
	protected ImageView speedIcon;
	protected ImageView accuracyIcon;
	protected ImageView signalIcon;
	protected ImageView batteryIcon;
	
	protected LinearLayout callLayout;
	protected LinearLayout sendMessageLayout;
	protected ImageView callIcon;
	protected ImageView sendMessageIcon;
	
	protected TextView nameLabel;
	protected TextView numberLabel;
	protected AppCompatEditText nameInput;
	protected AppCompatEditText numberInput;
	protected AppCompatEditText birthDateInput;
	protected AppCompatEditText genderInput;
	protected ImageView nameIcon;
	protected ImageView numberIcon;
	protected ImageView birthDateIcon;
	protected ImageView genderIcon;
	protected RelativeLayout adminRow;
	protected CheckBox adminCheckBox;
	protected TextView removeMemberLabel;
	
	protected TextView speedLabel;
	protected TextView accuracyLabel;
	protected TextView signalLabel;
	protected TextView batteryLabel;
	
	/**
	 * Read by messageHandler; null or empty shows the "address not found" text instead.
	 */
	protected String addressText = null;
	protected TextView addressLabel;
	/**
	 * Makes sure the banner is requested only once per fragment instance, although onResume
	 * schedules the ad block on every resume.
	 */
	private boolean adLoaded = false;

	protected Button historyButton;
	protected Resources resources;
	protected Context context;
	protected Activity activity;
	/**
	 * Also read from the worker threads in SyncDevicesRunnable and SyncPhotoRunnable, which save
	 * through it.
	 */
	protected Store deviceManager;
	protected LayoutInflater inflater;
	protected AlertDialog photoDialog;

	/**
	 * The device being shown; stays null until loadDevice finds the argument's id in the store,
	 * and refreshProfile stops early while it is null.
	 */
	protected Device selectedDevice;
	/**
	 * Set by loadLatestReading; while null, updateLastSync shows the "unable to retrieve" text and
	 * updateReadingViews leaves the reading views untouched.
	 */
	protected Reading latestReading;
	protected Handler handler;
	public ZmApplication app;
	
	private ChangePhoto changePhotoView;
	
	private RelativeLayout profileTab;
	private RelativeLayout locationTab;
	
	private RelativeLayout profileContent;
	private RelativeLayout locationContent;
	
	private TextView profileTabLabel;
	private View profileTabIndicator;
	
	private TextView locationTabLabel;
	private View locationTabIndicator;
	
	private SettingsStore prefs;
	private String deviceId;
	private Device loggedInDevice;
	
	/**
	 * The male and female indices match the order of the gender choice dialog's items.
	 */
	private final int maleIndex = 0;
	private final int femaleIndex = 1;
	/**
	 * Index of the chosen gender, or -1 for none; on save 0 becomes "male", 1 becomes "female" and
	 * anything else an empty string.
	 */
	private int genderIndex = -1;
	
	// 0: Profile, 1: Location
	private int selectedTab = 0;

	/**
	 * True when the shown device id equals the logged-in device id, ignoring case; loadDevice
	 * leaves the previous value when either device cannot be resolved.
	 */
	private Boolean isSelf = false;
	private DatePickerDialog birthDatePicker;
	
	public ProgressDialog progressDialog;
	/**
	 * Reading time in seconds, as formatDateTime converts it with secondsToMillis; a value of zero
	 * or less makes loadLatestReading use the latest reading, and the value is kept when the
	 * arguments lack the key.
	 */
	private int readingTimestamp;

	/**
	 * These snapshots are taken in populateFields and compared by hasChanges; gender and birth
	 * date hold the displayed, localized strings, not the stored values.
	 */
	private String originalName = "";
	private String originalNumber = "";
	private String originalGender = "";
	private String originalBirthDate = "";
	private Boolean originalAdmin = false;
	/**
	 * Gates the save in onHiddenChanged(). Each watcher recomputes it from all editable fields
	 * through hasChanges().
	 */
	private boolean dirty = false;
	
	private View rootView;
	/**
	 * Shown while a member is being removed; it is dismissed by removeSuccessRunnable, by
	 * removeFailedRunnable or by the 30-second timeout set in removeMemberClick.
	 */
	private AlertDialog loadingDialog;

	private LinearLayout adContainer;
	private LinearLayout adHolder;

	private AdManager adLoader;
	
	/**
	 * Registered with ZmApplication in onResume and cleared in onPause; the null check covers a
	 * call made before onCreateView has found the container.
	 */
	private Runnable hideAdContainerRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (adContainer != null)
				adContainer.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Makes the ad container visible again, the reverse of hideAdContainerRunnable, and is
	 * registered with it in onResume.
	 */
	private Runnable showAdHolderRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (adContainer != null)
				adContainer.setVisibility(View.VISIBLE);
		}
	};

	// Consumes every touch event
	private View.OnTouchListener blockTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			return true;
		}
	};

	/**
	 * Inflates the layout, caches the context, fills the label map, finds and tints the views,
	 * then resolves the device ids. The views are filled later by refreshProfile, from onResume or
	 * onHiddenChanged.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		rootView = inflater.inflate(R.layout.profile_screen, container, false);

		// context and activity hold the same object; both are used throughout as the host
		// activity.
		context = getActivity();
		
		activity = getActivity();
		handler = new Handler();
		resources = this.getResources();
		
		addressText = null;
		app = (ZmApplication) getActivity().getApplication();
		// "on foot" and "walking" share one label, as do "acCharging" and "charging"; the battery
		// states are in the same map because getActivityLabel also labels battery states.
		activityStringIds.put("in vehicle", R.string.user_activity_in_vehicle);
		activityStringIds.put("on bicycle", R.string.user_activity_on_bicycle);
		activityStringIds.put("running", R.string.user_activity_running);
		activityStringIds.put("still", R.string.user_activity_still);
		activityStringIds.put("tilting", R.string.user_activity_tilting);
		activityStringIds.put("unknown", R.string.user_activity_unknown);
		activityStringIds.put("walking", R.string.user_activity_walking);
		activityStringIds.put("on foot", R.string.user_activity_walking);

		activityStringIds.put("usbCharging", R.string.usb_charging);
		activityStringIds.put("acCharging", R.string.charging);
		activityStringIds.put("charging", R.string.charging);
		activityStringIds.put("discharging", R.string.discharging);

		super.onActivityCreated(bundle);

		// loggedInDevice starts as the stored device whose key is the "deviceId" preference;
		// loadDevice later replaces it with app.getCurrentDevice().
		deviceManager = DeviceManager.getStore(context);
		prefs = SettingsStoreFactory.create(context);
		loggedInDevice = deviceManager.getByKey(prefs.getValue("deviceId"));

		// Kept for buildPhotoDialog, which inflates the photo chooser with it.
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Setup views
		actionButtonsPanel = (LinearLayout) rootView.findViewById(R.id.pnlActionButtons);
		adContainer = (LinearLayout) rootView.findViewById(R.id.llAdmob);
		adHolder = (LinearLayout) rootView.findViewById(R.id.llAdholder);
		wifiLabel = (TextView) rootView.findViewById(R.id.tvWifi);
		activityLabel = (TextView) rootView.findViewById(R.id.tvUserActivity);
		lastSyncLabel = (TextView) rootView.findViewById(R.id.txtLastSyncDateTime);
		latitudeLabel = (TextView) rootView.findViewById(R.id.tvLatitude);
		longitudeLabel = (TextView) rootView.findViewById(R.id.tvLongitude);
		editIcon = (ImageView) rootView.findViewById(R.id.ivIconEdit);
		profileDetailsLayout = (LinearLayout) rootView.findViewById(R.id.llProfileDetails);

		activityIcon = (ImageView) rootView.findViewById(R.id.imgUserActivity);
		profilePhoto = (ImageView) rootView.findViewById(R.id.imgProfilePhoto);
		speedIcon = (ImageView) rootView.findViewById(R.id.imgSpeed);
		accuracyIcon = (ImageView) rootView.findViewById(R.id.imgAccuracy);
		signalIcon = (ImageView) rootView.findViewById(R.id.imgSignal);
		batteryIcon = (ImageView) rootView.findViewById(R.id.imgBattery);

		callLayout = (LinearLayout) rootView.findViewById(R.id.btnCall);
		sendMessageLayout = (LinearLayout) rootView.findViewById(R.id.btnSendMessage);
		
		callIcon = (ImageView) rootView.findViewById(R.id.ivCallButton);
		sendMessageIcon = (ImageView) rootView.findViewById(R.id.ivMessageButton);
		
		nameLabel = (TextView) rootView.findViewById(R.id.tvProfileName);
		numberLabel = (TextView) rootView.findViewById(R.id.tvProfileNumber);
		nameInput = (AppCompatEditText) rootView.findViewById(R.id.etProfileName);
		numberInput = (AppCompatEditText) rootView.findViewById(R.id.etProfileNumber);
		birthDateInput = (AppCompatEditText) rootView.findViewById(R.id.etProfileBirthDate);
		genderInput = (AppCompatEditText) rootView.findViewById(R.id.etProfileGender);
		nameIcon = (ImageView) rootView.findViewById(R.id.ivProfileName);
		numberIcon = (ImageView) rootView.findViewById(R.id.ivProfileNumber);
		birthDateIcon = (ImageView) rootView.findViewById(R.id.ivProfileBirthDate);
		genderIcon = (ImageView) rootView.findViewById(R.id.ivProfileGender);
		adminRow = (RelativeLayout) rootView.findViewById(R.id.rlCbAdminDevice);
		adminCheckBox = (CheckBox) rootView.findViewById(R.id.cbAdminDevice);
		historyButton = (Button) rootView.findViewById(R.id.btnHistoryLocation);
		
		speedLabel = (TextView) rootView.findViewById(R.id.tvSpeed);
		accuracyLabel = (TextView) rootView.findViewById(R.id.tvAccuracy);
		signalLabel = (TextView) rootView.findViewById(R.id.tvSignal);
		batteryLabel = (TextView) rootView.findViewById(R.id.tvBattery);
		mapContainer = (FrameLayout) rootView.findViewById(R.id.flMapContainer);
		addressLabel = (TextView) rootView.findViewById(R.id.tvNearAddress);
		removeMemberLabel = (TextView) rootView.findViewById(R.id.tvRemoveFamilyMember);
		
		profileTab = (RelativeLayout) rootView.findViewById(R.id.rlTabProfile);
		locationTab = (RelativeLayout) rootView.findViewById(R.id.rlTabLocation);
		
		profileContent = (RelativeLayout) rootView.findViewById(R.id.rlUserProfile);
		locationContent = (RelativeLayout) rootView.findViewById(R.id.rlUserLocation);
		
		profileTabLabel = (TextView) rootView.findViewById(R.id.tvTabProfile);
		profileTabIndicator = rootView.findViewById(R.id.vIndicatorTabProfile);
		
		locationTabLabel = (TextView) rootView.findViewById(R.id.tvTabLocation);
		locationTabIndicator = rootView.findViewById(R.id.vIndicatorTabLocation);

		final CardView mainCardContainer = (CardView) rootView.findViewById(R.id.cvCardMain);
		mainCardContainer.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
		
        final LinearLayout tabsLayout = (LinearLayout) rootView.findViewById(R.id.llTabsLayout);
        // setElevation exists only from Lollipop on, so older versions keep the flat tab bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			tabsLayout.setElevation(AppUtils.dpToPx(10, context));
        }
        
		nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
		numberIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
		birthDateIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
		genderIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
		callIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondary_color_notification));
		sendMessageIcon.setColorFilter(ContextCompat.getColor(context, R.color.secondary_color_notification));

		profileTab.setOnClickListener(tabClick);
		locationTab.setOnClickListener(tabClick);
		// Only resolves ids and devices here; no field is populated yet.
		loadDevice();
		
		if (selectedTab == 0) {
			selectedTab = 0;
		}
		setupListeners();
		//reset the elevation of the toolbar layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			((Main) getActivity()).getToolbarFactory().getElevationHelper().setElevation(0f);
        }
		// A fresh view starts with no pending edits, so hiding it right away saves nothing.
		dirty = false;
        
		return rootView;
	}
	
	@Override
	public String getScreenName() {
		return ScreenNames.screenNames.get(ProfileScreen.class.getName());
	}
	
	/**
	 * Points the four application-wide device callbacks at this fragment's runnables;
	 * onHiddenChanged(true) resets them to null.
	 */
	private void registerCallbacks()
	{
		ZmApplication.setDeviceSyncedCallback(loadDeviceRunnable);
		ZmApplication.setDeviceSyncFailedCallback(saveFailedRunnable);
		ZmApplication.setDeviceRemovedCallback(removeSuccessRunnable);
		ZmApplication.setDeviceRemoveFailedCallback(removeFailedRunnable);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden)
		{
			//fragment visible
        	dirty = false;			
			registerCallbacks();
			loadDevice();
			// With no device id there is nothing to show, so the map timeline opens instead and
			// the rest of the refresh is skipped.
			if (TextUtils.isEmpty(deviceId)) {
				((Main) activity).openFragment(new MapTimelineFragment(), true);
				return;
			}

	 		// Integer.valueOf throws NumberFormatException unless deviceId is a decimal integer
	 		// string.
	 		app.setLocationState(Integer.valueOf(deviceId));
	 		((Main) activity).getToolbarFactory().getDataHelper().refresh();
	 		((Main) activity).updateToolbarTitle();

			if (selectedTab == 0) {
				selectedTab = 0;
			}
			setupListeners();
			refreshProfile();
			updateTabs();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((Main) getActivity()).getToolbarFactory().getElevationHelper().setElevation(0f);
	        }
		}
		else 
		{
			//fragment hidden
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				((Main) getActivity()).getToolbarFactory().getElevationHelper().setElevation(AppUtils.dpToPx(4, context));
	        }
			
			//the user is allowed to update data, only if he is an admin or he changes it's own data
			if (loggedInDevice != null && loggedInDevice.getDeviceId() != null
					&& selectedDevice != null && selectedDevice.getDeviceId() != null
					&& (loggedInDevice.isAdminOrParent()
						|| selectedDevice.getDeviceId().equalsIgnoreCase(loggedInDevice.getDeviceId()))
					&& dirty)
			{
				// Moving focus away from the name input makes focusListener hide the keyboard
				// before the values are read.
				nameInput.clearFocus();
				profileDetailsLayout.requestFocus();
				String name = nameInput.getText().toString();
				
				// The birth date is read in the locale's short date format and stored as
				// yyyy-MM-dd; for example a field that parses to 14 March 1990 is stored as
				// "1990-03-14". Text that fails to parse leaves date null, so an empty birth value
				// is stored and no agenda event is touched.
				String bd = birthDateInput.getText().toString();
				DateFormat format = android.text.format.DateFormat.getDateFormat(context);
		        Date date = null;
		        try
		        {
		        	date = format.parse(bd);
		        }
		        catch (Exception ex)
		        {
		        	Logger.logError(getClass().getName(), "ProfileScreen - saveDeviceProperties()");
		        }
				String sb = "";
				if (date != null) 
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sb = sdf.format(date);
				}
				String gender = "";
				if (genderIndex == 0)
					gender = "male";
				else if (genderIndex == 1)
					gender = "female";
				
				//no empty names !
				if (name != null && name.length() > 0)
				{
					 //Update the name
					selectedDevice.setName(name);
					// Gender and birth are written even when empty, which clears earlier values.
					selectedDevice.storeCfgProperty("gender", gender);
					selectedDevice.storeCfgProperty("birth", sb);
					// An unchecked box always sets the user type "child15", so any non-admin role
					// is replaced by it on save.
					if (adminCheckBox.isChecked())
						selectedDevice.setUserType("admin");
					else
						selectedDevice.setUserType("child15");

			        // The first save creates the birthday agenda event and stores its key. Later
			        // saves update that event in place, and the stored key stays the same.
			        // Calendar.MONTH is passed as is, so it is 0-based (January is 0).
			        if (date != null) {
			    		Calendar cal = Calendar.getInstance();
			    		cal.setTime(date);
			    		AgendaDao repo = new AgendaDao(context);
			    		repo.open();
			    		// A failure while reading the key is ignored; the key stays null and a new
			    		// event is created.
			    		String agendaBirthdayEventKey = null;
			    		try {
			    			agendaBirthdayEventKey = selectedDevice.getCfgProperty("agendaBirthdayEventKey");
			    		} catch (Exception ex) {}
			    		GroupFilter parentEvent = null;
			    		if (agendaBirthdayEventKey != null) {
			    			parentEvent = repo.findByEventKey(agendaBirthdayEventKey);
			    		}
			    		GroupFilter event = null;
			    		// This local variable shadows the field and takes the owner device from
			    		// the store, not from the application.
			    		Device loggedInDevice = deviceManager.getDevice();
			    		// The "|name|" placeholder in the template is replaced by the name just
			    		// set, so renaming the member also updates the event text.
			    		String eventDesc = context.getString(R.string.agenda_birthday).replace("|name|", selectedDevice.getName());
			    		if (parentEvent == null) {
			        		event = repo.createYearlyEvent(loggedInDevice, eventDesc, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
				    		selectedDevice.storeCfgProperty("agendaBirthdayEventKey", event.getEventKey());
				    		// The new or updated event is passed to the message sink in both
				    		// branches.
				    		MessageSinkFactory.create(context).addMessage(event);
			    		} else {
			    			event = repo.createYearlyEvent(loggedInDevice, eventDesc, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), parentEvent);
				    		selectedDevice.storeCfgProperty("agendaBirthdayEventKey", parentEvent.getEventKey());
				    		MessageSinkFactory.create(context).addMessage(event);
			    		}
			        }

					// Chain: SyncDevicesRunnable saves and updates selectedDevice on a new thread,
					// then runs SaveDelayRunnable on the UI thread, and SaveSuccessRunnable shows
					// the toast 1.5 s later. All edits to selectedDevice above must be finished
					// before the thread starts, because it reads the same object.
					Runnable syncPhotoRunnable = new SaveDelayRunnable(this);
					Runnable threadRunnable = new SyncDevicesRunnable(this, syncPhotoRunnable);
					Thread tNew = new Thread(threadRunnable);
					tNew.setName(getClass().getName() + "-syncDevices");
					tNew.start();
				}
			}
			
			// The callbacks are cleared whether or not anything was saved, so a sync result that
			// arrives while hidden does not touch this fragment's views.
			ZmApplication.setDeviceSyncedCallback(null);
			ZmApplication.setDeviceSyncFailedCallback(null);
			ZmApplication.setDeviceRemovedCallback(null);
			ZmApplication.setDeviceRemoveFailedCallback(null);
		}
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onStart() {
		super.onStart();		
		// The analytics session started here is ended in onPause.
		AnalyticsTracker.startSession(getActivity());
		AnalyticsTracker.logEvent("open", "profile_actSelf");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		if (isHidden())
			return;
		
		registerCallbacks();

		// Same redirect as in onHiddenChanged: without a device id the map timeline opens and
		// nothing is refreshed.
		if (TextUtils.isEmpty(deviceId))
	 	{
			((Main) activity).openFragment(new MapTimelineFragment(), true);
			return;
	 	}
 		app.setLocationState(Integer.valueOf(deviceId));
 		((Main) activity).getToolbarFactory().getDataHelper().refresh();
 		((Main) activity).updateToolbarTitle();

 		// After 200 ms the banner is requested, the first time only, and refreshProfile runs on
 		// every resume; updateTabs below runs before this, on the current state.
 		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				if (!adLoaded)
				{	
					adLoader = new AdManager(context, getActivity());
					adLoader.showBannerAd(adContainer);
					adLoaded = true;
				}
				
				refreshProfile();
			}
		}, 200);
				
		updateTabs();

		// onActivityVisible is paired with onActivityHidden in onStop, and the two ad callbacks
		// with their reset in onPause.
		ZmApplication.onActivityVisible();
		ZmApplication.setHideAdContainerCallback(hideAdContainerRunnable);
		ZmApplication.setShowAdHolderCallback(showAdHolderRunnable);
	}

	
	@Override
	public void onStop()
	{
		super.onStop();
		
		ZmApplication.onActivityHidden();
	}
	@Override
	public void onPause() 
	{
		super.onPause();	

		AnalyticsTracker.endSession();
		
		ZmApplication.setHideAdContainerCallback(null);
		ZmApplication.setShowAdHolderCallback(null);
	}

	/**
	 * Reads the static arguments into selectedTab, deviceId and readingTimestamp, then resolves
	 * selectedDevice, loggedInDevice and isSelf. Each early return leaves the remaining fields as
	 * they were. The tab is read even when no device id is given.
	 */
	private void loadDevice()
	{
        if (arguments != null)
	    {
	    	if (arguments.containsKey("selectedTab"))
	     		selectedTab = arguments.getInt("selectedTab");
	    	                                  	
	    	if (!arguments.containsKey("deviceId")) 
	    		return;
	        
	        deviceId = arguments.getString("deviceId");
	        if (TextUtils.isEmpty(deviceId))
	            return;
	        
	        if (deviceManager == null)
	        	return;
	        
	        if (arguments.containsKey("readingTimestamp")) {
	        	readingTimestamp = arguments.getInt("readingTimestamp");
	        }
	            
	        Logger.logDebug(getClass().getName(), "updateSelectedProfileInfo() deviceId:" + deviceId + " readingTimestamp: " + readingTimestamp);
	        // The current device from the application replaces the one looked up from preferences
	        // in onCreateView.
	        loggedInDevice  = app.getCurrentDevice();
	        
	        selectedDevice = deviceManager.getByKey(deviceId);
	        if (selectedDevice == null) return;
	        
	        //double check: compare deviceId's for the current user's data and what's displayed
	        if (loggedInDevice == null || TextUtils.isEmpty(loggedInDevice.getDeviceId()))
	            return;
	        
	        isSelf = (loggedInDevice.getDeviceId().equalsIgnoreCase(deviceId));
	        if (isSelf == null) return;
	        }  
	}
	
	/**
	 * Repeats loadDevice's checks, because loadDevice reports nothing, and continues only once
	 * selectedDevice is resolved. The latest reading must be loaded before updateLastSync and
	 * updateReadingViews, which both read latestReading.
	 */
	public void refreshProfile()
	{
		loadDevice();
		
        if (arguments == null) return;
        
        if (!arguments.containsKey("deviceId"))
            return;
    
        if (TextUtils.isEmpty(deviceId))
            return;
    
        if (deviceManager == null)
            return;
    
        if (selectedDevice == null)
            return;
    
        if (isSelf == null) return;

		updateActionButtons();
		setPhoto(selectedDevice.getAvatar(context));

		loadLatestReading();
		updateLastSync();
		populateFields();
		updateReadingViews();
	}
	
	/**
	 * Sets which actions the logged-in user sees. Admins and parents get photo change, history and
	 * the edit icon, plus member removal on someone else's profile when the "userType" preference
	 * is "o". Other users may change only their own photo. Call and message appear only when a
	 * phone number is stored.
	 */
	private void updateActionButtons()
	{
		if (selectedDevice == null) return;
		if (isSelf == null) return;

		if (historyButton == null) return;
		if (profilePhoto == null) return;
		if (sendMessageLayout == null) return;
		if (callLayout == null) return;
		if (actionButtonsPanel == null) return;
		
		// Calling or messaging yourself makes no sense, so the whole panel is hidden on your own
		// profile.
		if (isSelf)
    		actionButtonsPanel.setVisibility(View.GONE);
    	else
    		actionButtonsPanel.setVisibility(View.VISIBLE);
		
		// The logged-in device is read again from the store here instead of using the field.
		Device loggedInDevice = DeviceManager.getStore(context).getDevice();

		// displaying properties based on the permissions
		if (loggedInDevice.getCfgProperty("deviceUserType") == null)
			return;
		if (loggedInDevice.getDeviceId() == null)
			return;
		
		// Hidden first, so it becomes visible only when the condition below holds on this refresh.
		removeMemberLabel.setVisibility(View.GONE);
		
		// logged in user is an admin or a parent
		if (loggedInDevice.getCfgProperty("deviceUserType").equalsIgnoreCase("admin")
				|| loggedInDevice.getCfgProperty("deviceUserType").equalsIgnoreCase("parent")) {

			// only the "o" user type can remove other members' accounts
			String userType = SettingsStoreFactory.create(context).getValue("userType");
			if (!loggedInDevice.getDeviceId().equals(deviceId) && userType != null && userType.equals("o")) {
				removeMemberLabel.setVisibility(View.VISIBLE);
				removeMemberLabel.setOnClickListener(removeMemberClick);
			}

			profilePhoto.setOnClickListener(changePhotoClick);
			historyButton.setOnClickListener(historyClick);
			historyButton.setVisibility(View.VISIBLE);
			editIcon.setVisibility(View.VISIBLE);
		} else {
			// if it is the current logged in user's profile, then he can modify
			// the settings and the photo
			if (isSelf) {
				profilePhoto.setOnClickListener(changePhotoClick);
				editIcon.setVisibility(View.VISIBLE);
			}
			historyButton.setVisibility(View.GONE);
		}

		// show the call and message buttons only if a phone number is stored
		if (TextUtils.isEmpty(selectedDevice.getPhoneNumber()))
		{				
			callLayout.setVisibility(View.GONE);
			sendMessageLayout.setVisibility(View.GONE);

			return;
		} 

		callLayout.setVisibility(View.VISIBLE);
		sendMessageLayout.setVisibility(View.VISIBLE);
		
		// Disable the actions on devices without telephony
		if (!AppUtils.hasTelephonyFeature(context))
		{
			sendMessageLayout.setEnabled(false);
			callLayout.setEnabled(false);
		} else {
			sendMessageLayout.setEnabled(true);
			sendMessageLayout.setOnClickListener(smsClick);
			callLayout.setEnabled(true);
			callLayout.setOnClickListener(callClick);
		}
	}
	
	/**
	 * Fills the inputs from selectedDevice and takes the original* snapshots that hasChanges
	 * compares against, so it must run before any watcher compares them. It also sets which inputs
	 * and the admin checkbox are enabled.
	 */
	private void populateFields()
	{
		originalName = selectedDevice.getName();
		originalNumber = selectedDevice.getPhoneNumber();
		
		nameInput.setText(originalName);
		numberInput.setText(originalNumber);
		
		originalAdmin = selectedDevice.isAdminOrParent();
		// The listener is detached while the box is set from code, so adminCheckedListener does
		// not run for this programmatic change.
		this.adminCheckBox.setOnCheckedChangeListener(null);
		this.adminCheckBox.setChecked(originalAdmin);
		this.adminCheckBox.setOnCheckedChangeListener(adminCheckedListener);
		
       	// The stored "yyyy-MM-dd" value is shown in the locale's date format; a missing or
       	// unparsable value makes parse throw, which leaves date null and the field empty.
       	String bd = selectedDevice.getCfgProperty("birth");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try
        {
        	date = sdf.parse(bd);
        }
        catch (Exception ex){}
        
        if (date != null) {
        	DateFormat format = android.text.format.DateFormat.getDateFormat(context);
        	String bd2 = format.format(date);
        	birthDateInput.setText(bd2);

        	originalBirthDate = bd2;
        }
        else
        {
        	originalBirthDate = "";
        	birthDateInput.setText("");
        }

        String gender = "";
       	genderIndex = -1;
       	// Matched ignoring case; "male" or "female" sets the index and the localized label, and
       	// any other value leaves -1 and an empty field.
       	String storedGender = selectedDevice.getCfgProperty("gender");
       	if (storedGender != null && storedGender.equalsIgnoreCase("male"))
       	{
       		genderIndex = maleIndex;
       		gender = context.getString(R.string.gender_male);
       	}
       	else if (storedGender != null && storedGender.equalsIgnoreCase("female"))
       	{
       		genderIndex = femaleIndex;
       		gender = context.getString(R.string.gender_female);
       	}
       	
       	originalGender = gender;
       	genderInput.setText(gender);
       	
		// Clears the red "empty name" styling that nameWatcher may have applied earlier.
		nameLabel.setTextColor(ContextCompat.getColor(context, R.color.profile_light_grey));
		numberLabel.setTextColor(ContextCompat.getColor(context, R.color.profile_light_grey));
		nameInput.setOnFocusChangeListener(focusListener);
		numberInput.setOnFocusChangeListener(focusListener);
		nameInput.getBackground().clearColorFilter();
		numberInput.getBackground().clearColorFilter();
				
		numberInput.setEnabled(false);
		nameInput.addTextChangedListener(nameWatcher);
		
		// only Admin (parent) can edit the name of this user (if we are editing
		// his/her profile) or this user can modify his/her own profile
		if (loggedInDevice.isAdminOrParent() || selectedDevice.getDeviceId().equalsIgnoreCase(loggedInDevice.getDeviceId())) {
			nameInput.setEnabled(true);
			genderInput.setEnabled(true);
			birthDateInput.setEnabled(true);
		} else {
			nameInput.setEnabled(false);
			genderInput.setEnabled(false);
			birthDateInput.setEnabled(false);
		}

		// Counts admin or parent devices in the store. For example, a lone admin viewing their own
		// profile gets counter 1, so the checkbox is hidden and they cannot demote themselves;
		// with a second admin, counter 2 shows it.
		int counter = 0;
		for (Device device: deviceManager.getAll()) {
			if (device.isAdminOrParent()) {
				counter++;
			}
		}

		//checkbox for the admin is enabled only if the user is an Admin and he is not editing his/her profile,
		//or another admin exists
		if (loggedInDevice.isAdminOrParent() && (!selectedDevice.getDeviceId().equalsIgnoreCase(loggedInDevice.getDeviceId()) || counter > 1)) {
			this.adminCheckBox.setEnabled(true);
			adminRow.setVisibility(View.VISIBLE);
		} else {
			this.adminCheckBox.setEnabled(false);
			adminRow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A non-null bitmap is shown rounded with a radius of 100 after the tint is cleared; null
	 * shows the grey placeholder.
	 */
	private void setPhoto(Bitmap bitmap) {
		if(bitmap!= null){
			profilePhoto.clearColorFilter();
			profilePhoto.setImageBitmap(ApiUtils.roundCorners(bitmap,100));
		}else{
			profilePhoto.setImageResource(R.drawable.ic_device_profile_grey);
		}
	}
	
	/**
	 * Exact lookup in activityStringIds; a null or unmapped string, such as "Walking" with a
	 * capital W, gives the "not available" text.
	 */
	private String getActivityLabel(String userActivity) {
		Integer resId;
		if (activityStringIds.containsKey(userActivity)) {
			resId = activityStringIds.get(userActivity);
		} else {
			resId = R.string.not_available;
		}
		return getResources().getString(resId);
	}

	/**
	 * Each value is read in its own try block, so one failing getter only resets its own view
	 * while the rest still update. With no reading, nothing here changes.
	 */
	private void updateReadingViews() 
	{
		String userActivity = "unknown";
		if (this.latestReading != null)
		{
			float signal = 0f;
			float battery;
			String batteryState;
			try {
				battery = this.latestReading.getBatteryLevel();
				batteryState = this.latestReading.getBatteryState();
				// The bitmap set here is replaced by setBatteryIcon below, so the AppUtils
				// drawable is the image that stays.
				Bitmap bitmap = getBatteryBitmap(context, battery, batteryState);
				batteryIcon.setImageBitmap(bitmap);
				// The cast truncates the level, so 87.9 shows as "87%" followed by the state label
				// in brackets, for example "87% (Charging)".
				String ba = String.valueOf((int) battery) + "%";
				ba += " (" + getActivityLabel(batteryState) + ")";
				batteryLabel.setText(ba);
			}
			catch (Exception ex) {
				// On failure the label reads "0%" and setBatteryIcon receives level 0 with an
				// empty state.
				batteryLabel.setText("0%");
				batteryState = "";
				battery = 0f;
			}

			setBatteryIcon(battery, batteryState);

			float accuracy = 0f;
			try {
				accuracy = this.latestReading.getLocation().getAccuracy();
			}
			catch (Exception ex) {}
			// Accuracy is in meters; with unit 1 the value 12.4 shows as "12 m", and with unit 2
			// it becomes 12.4 × 3.28 = 40.672 and shows as "41 ft".
			accuracyLabel.setText(formatUnits(toDisplayUnits(accuracy), "%.0f %s", metersUnit, feetUnit));
			setAccuracyIcon(accuracy);

			float speed = 0f;
			try {
				speed = this.latestReading.getLocation().getSpeed();
			}
			catch (Exception ex) {}
			speedLabel.setText(AppUtils.formatSpeed(speed));
			setSpeedIcon(speed);

			//load the Wi-Fi name (if on)
			String wifiSSid;
			try {
				if (this.latestReading.getWifiSsid() != null)
					wifiSSid = this.latestReading.getWifiSsid();
				else
					wifiSSid = getResources().getString(R.string.not_connected);
			}
			catch (Exception ex)
			{
				wifiSSid = getResources().getString(R.string.not_connected);
			}
			wifiLabel.setText(wifiSSid);
			
			String sLatitude;
			String sLongitude;
			try {
				// Coordinates are narrowed to float before printing, so they show only float
				// precision, about seven significant digits.
				sLatitude = Float.toString((float) this.latestReading.getLocation().getLatitude());
				sLongitude = Float.toString((float) this.latestReading.getLocation().getLongitude());
			} catch (Exception ignored) {
				sLatitude = getResources().getString(R.string.not_available);
				sLongitude = getResources().getString(R.string.not_available);
			}
			latitudeLabel.setText(sLatitude);
			longitudeLabel.setText(sLongitude);

			try {
				signal = this.latestReading.getSignalLevel();
				// Negative signal levels are clamped to 0, and the cast below truncates, so 63.7
				// shows as "63%".
				if (signal < 0f) {
					signal = 0f;
				}
			}
			catch (Exception ex) {}
			String s = String.valueOf((int) signal) + "%";
			signalLabel.setText(s);
			
			setSignalIcon(signal);

			//load the last user activity, only when it was detected with enough confidence
			try {
				// The activity is shown only above 50% confidence; at 50 or below, the label reads
				// "unknown" and the icon keeps its previous image.
				if (this.latestReading.getDetectedActConfidence() > 50)
				{
					String detectedActivity = this.latestReading.getDetectedActType();
					Bitmap userActivityBitmap = getActivityBitmap(context, detectedActivity);
					Logger.logDebug("ProfileScreen", "User activity = " + detectedActivity);
					activityIcon.setImageBitmap(userActivityBitmap);
					userActivity = detectedActivity;
				}
			} catch (Exception ex) {}

	        activityLabel.setText(getActivityLabel(userActivity));
		}
	}
	
	/**
	 * Matches the activity ignoring case; "on foot", "running" and "walking" share the walking
	 * icon, and any other non-null value, such as "tilting", gets the still icon. A null type
	 * returns null.
	 */
	private static Bitmap getActivityBitmap(Context context, String detectedActType)
	{
		Bitmap bitmap = null;
		
		if (detectedActType == null)
			return null;

		int icon = R.drawable.user_profile_ic_still;

		if (detectedActType.equalsIgnoreCase("in vehicle")) {
			icon = R.drawable.user_profile_ic_car;
		} else if (detectedActType.equalsIgnoreCase("on bicycle")) {
			icon = R.drawable.user_profile_ic_bike;
		} else if (detectedActType.equalsIgnoreCase("on foot") || detectedActType.equalsIgnoreCase("running") || detectedActType.equalsIgnoreCase("walking")) {
			icon = R.drawable.user_profile_ic_walking;
		} else {
			icon = R.drawable.user_profile_ic_still;
		}

		bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
		bitmap = Bitmap.createBitmap(bitmap);
		
		return bitmap;
	}
	
	/**
	 * Chooses the charge source from the state: null or "discharging" means not charging, and
	 * "usbCharging" means USB. Any other state, such as "acCharging" or "charging", counts as AC.
	 * The level is then bucketed at ≤25, ≤50, ≤75 and >75; for example 60 while "charging" gives
	 * battery_ac_2. A level of 25 or less while discharging, or NaN, keeps battery_0.
	 */
	private static Bitmap getBatteryBitmap(Context context, float batteryLevel, String batteryState)
	{
		Bitmap bitmap = null;
		
		Logger.logDebug("ProfileScreen", "batteryState=" + batteryState + ", batteryLevel=" + Float.toString(batteryLevel));
		
		boolean usbCharging = false;
		
		boolean acCharging = true;
		
		if (batteryState == null || batteryState.equalsIgnoreCase("discharging"))
		{
			acCharging = false;
		}
		else if (batteryState.equalsIgnoreCase("usbCharging"))
		{
			usbCharging = true;
			acCharging = false;
		}
		
		int icon = R.drawable.user_profile_ic_battery_0;

		if (batteryLevel <= 25f)
		{
			if (acCharging) {
				icon = R.drawable.user_profile_ic_battery_ac_0;
			}
			if (usbCharging) {
				icon = R.drawable.user_profile_ic_battery_usb_0;
			}
		}
		else if (batteryLevel <= 50f)
		{
			icon = acCharging ? R.drawable.user_profile_ic_battery_ac_1 : R.drawable.user_profile_ic_battery_1;
			if (usbCharging) {
				icon = R.drawable.user_profile_ic_battery_usb_1;
			}
		}
		else if (batteryLevel <= 75f)
		{
			icon = acCharging ? R.drawable.user_profile_ic_battery_ac_2 : R.drawable.user_profile_ic_battery_2;
			if (usbCharging) {
				icon = R.drawable.user_profile_ic_battery_usb_2;
			}
		}
		else if (batteryLevel > 75f)
		{
			icon = acCharging ? R.drawable.user_profile_ic_battery_ac_3 : R.drawable.user_profile_ic_battery_3;
			if (usbCharging) {
				icon = R.drawable.user_profile_ic_battery_usb_3;
			}
		}

		bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
		bitmap = Bitmap.createBitmap(bitmap);
		
		return bitmap;				
	}
	
	/**
	 * Speed unit 1 gives the meter suffix and any other setting gives the feet suffix.
	 */
	private static String formatUnits(Float value, String format, String metersUnit, String feetUnit) {
        if (AppUtils.getSpeedUnit() == 1) {
            return String.format(format, value, metersUnit);
        } else {
            return String.format(format, value, feetUnit);
        }
    }
    
    // Converts meters to feet when the feet unit is selected
    private static Float toDisplayUnits(Float value) {
        if (AppUtils.getSpeedUnit() == 2) {
            // 3.28 feet per meter, so 10 m displays as 32.8.
            return (float)(value * 3.28);
        } else {
            return value;
        }
    }
    
    /**
     * These four helpers take the drawable id from the AppUtils mapping for the value and show it
     * on the matching icon.
     */
    private void setSignalIcon(float signal) {
        signalIcon.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getSignalIcon(signal)));
    }
    
    private void setBatteryIcon(float battery, String state) {
        batteryIcon.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getBatteryIcon(battery, state)));
    }
    
    private void setSpeedIcon(float speed) {
        speedIcon.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getSpeedIcon(speed)));
    }
    
    private void setAccuracyIcon(float accuracy) {
        accuracyIcon.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAccuracyIcon(accuracy)));
    }

	/**
	 * When a positive readingTimestamp was passed and a reading exists at that time, that reading
	 * is shown; otherwise the device's latest reading is loaded by its id.
	 */
	private void loadLatestReading() 
	{
		ReadingService readingService = ReadingServiceFactory.create(context);
		
		if (readingTimestamp > 0)
		{
			latestReading = readingService.getReadingByTimestamp(selectedDevice.getDeviceId(), readingTimestamp);
			if (latestReading != null)
			{
				Logger.logDebug(getClass().getName(), "setReading() We loaded a reading from bundle...");
				return;
			}
		}
		
		Logger.logDebug(getClass().getName(), "setReading() Loading the last reading...");
		latestReading = readingService.getReadingByKey(selectedDevice.getDeviceId());
	}

	private void updateLastSync() 
	{
		String dateTimeReading;

		if (latestReading != null)
		{
			dateTimeReading = this.formatDateTime(latestReading.getTimestamp());
			lastSyncLabel.setText(dateTimeReading);
		}
		else
		{
			lastSyncLabel.setText(getResources().getString(R.string.unable_to_retrieve));
		}
	}

	/**
	 * Reading times are in seconds and are converted to milliseconds, then shown with abbreviated
	 * names as date, year and time.
	 */
	private String formatDateTime(int readingTime) 
	{
		return DateUtils.formatDateTime(context,
				ApiUtils.secondsToMillis(readingTime), DateUtils.FORMAT_ABBREV_ALL
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_YEAR);
	}

	
	/**
	 * A new ChangePhoto view is inflated for each dialog and kept in changePhotoView, so
	 * handlePhotoResult can pass activity results to it. The field is set to null when the dialog
	 * is cancelled or saved.
	 */
	private AlertDialog buildPhotoDialog() 
	{
		AnalyticsTracker.logEvent("open", "profile_photoDialog");
		changePhotoView = (ChangePhoto) inflater.inflate(R.layout.settings_photo, null);
		changePhotoView.setup(selectedDevice, activity, profilePhoto);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    TextView title = new TextView(context);
		title.setText(getResources().getString(R.string.cp_title));
		title.setBackgroundColor(ContextCompat.getColor(context, R.color.base_color_primary));
		title.setPadding(30, 20, 0, 0);
		title.setTextColor(ContextCompat.getColor(context, R.color.white));
		title.setTextSize(20);
		builder.setCustomTitle(title);
		
		builder.setView(changePhotoView);
		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				changePhotoView = null;
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// With no chosen photo nothing is saved. Otherwise the upload runs on a new thread
				// through SyncPhotoRunnable, while the photo is shown right away and a toast
				// confirms it.
				Bitmap photo = changePhotoView.getBitmap();
				if (photo == null)
					return;
				if( photo != null) {
					Runnable threadRunnable = new SyncPhotoRunnable(ProfileScreen.this, photo);
					Thread savePhotoThread = new Thread(threadRunnable);
					savePhotoThread.setName(ProfileScreen.this.getClass().getName() + "-SyncDevicesPhoto");
					savePhotoThread.start();
					Toast toast = Toast.makeText(context,getResources().getString(R.string.cp_saved_message), Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
				}
				
				setPhoto(photo);
		    	changePhotoView = null;
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Any failure, including a null changePhotoView when no dialog is open, is logged and reported
	 * with a toast instead of crashing.
	 */
	public void handlePhotoResult(int requestCode, int resultCode, Intent data) 
	{
		try 
		{ 
			changePhotoView.handleResult(requestCode, resultCode, data); 
		} //the exception might be thrown if the activity returned with success, but the picture couldn't be fetch
		catch (Exception e) 
		{
			Logger.logError(getClass().getName(), "onActivityResult() - error on changePhoto()");
			Toast.makeText(context, context.getString(R.string.images_device_library), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		((Main) activity).invalidateOptionsMenu();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * ACTION_CALL needs CALL_PHONE. Without it the permission is requested, and
	 * onRequestPermissionsResult calls this again with the same phoneNumber once granted.
	 */
	public void callDevice() {
        
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        
        if( PermissionHelper.hasPermission(activity, Manifest.permission.CALL_PHONE) ) 
        {
        	startActivity(callIntent);
        }
        else
        {
        	PermissionHelper.requestPermissions(activity, new String[] { Manifest.permission.CALL_PHONE });
        }
        
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0 )
		{
			final int CODE = 5001;
			if (requestCode == CODE)
			{
				// index always equals i, so each permission is checked against its own grant
				// result.
				int index = 0;
				for (int i = 0; i < permissions.length; i++)
				{
					if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
					{
						if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
				        	photoDialog = this.buildPhotoDialog();
							photoDialog.show();
						}
						if (permissions[i].equalsIgnoreCase(Manifest.permission.CALL_PHONE))
						{
							callDevice();
						}
					}
					index++;
				}
			}
		}
	}
	
	//Handlers for each control
	
	private View.OnClickListener smsClick = new View.OnClickListener() {
		// Only logs analytics and reports a messenger event; no intent is started here.
		public void onClick(View v) {
			AnalyticsTracker.logEvent("clk", "profile_smsBtn");
			EventReporter.sendEvent(context, "messenger", "userProfile", "tap", "open");
	 	}
    };
    
    private View.OnClickListener callClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
			AnalyticsTracker.logEvent("clk", "profile_callBtn");

            // The number is read when tapped and stored in the field that callDevice uses; a null
            // number does nothing.
            phoneNumber = selectedDevice.getPhoneNumber();
            if (phoneNumber == null)
                return;
           
            callDevice();
        }
    };
    
    /**
     * Run as the application's device-removed callback. It closes the loading dialog and records a
     * removal event card. If the activity was showing the removed device, it switches back to the
     * logged-in device before opening the timeline.
     */
    private Runnable removeSuccessRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (loadingDialog != null) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
			Toast.makeText(context, context.getResources().getString(R.string.family_member_removed_successfuly), Toast.LENGTH_SHORT).show();

			MapTimelineFragment.sTimelineShown = true;
			RemoveDeviceCard.createRemoveDeviceEvent(
					context, 
					selectedDevice.getName(), 
					loggedInDevice.getDeviceId());
			if (((Main)activity).getSelectedDevice().getDeviceId().equalsIgnoreCase(selectedDevice.getDeviceId())) {
				((Main)activity).setSelectedDevice(loggedInDevice);
			}
			((Main)activity).openFragment(new MapTimelineFragment(), false);
		}
	};
    
    private View.OnClickListener removeMemberClick = new View.OnClickListener()
    {
        // Asks for confirmation, then shows a non-cancellable loading dialog and deletes the
        // device. pendingDeviceId is set before the delete call. If neither result callback closes
        // the dialog within 30 s, the timeout closes it and shows the error toast.
        public void onClick(View v)
        {
        	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(context.getResources().getString(R.string.confirm_profile_delete));

			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
					        View content = ((Activity)getActivity()).getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
					        ((ProgressBar)content.findViewById(R.id.pbDialogProgress)).getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);
					        ((TextView)content.findViewById(R.id.tvDialogMessage)).setText(ProfileScreen.this.getString(R.string.removing_family_member));
					        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					        dialogBuilder.setView(content);
					        loadingDialog = dialogBuilder.create();
					        loadingDialog.setCancelable(false);
					        loadingDialog.setCanceledOnTouchOutside(false);
					        loadingDialog.show();

							ZmApplication.pendingDeviceId = selectedDevice.getDeviceId();
					        
							new Handler().postDelayed(new Runnable()
					        {
								public void run()
								{
					        		if (loadingDialog.isShowing())
					        		{
					        			loadingDialog.dismiss();
					        			Toast.makeText(
					        					context,
					        					context.getResources().getString(R.string.family_member_removed_error),
					        					Toast.LENGTH_SHORT ).show();
					        		}
								}
							}, 30000);
							// Delete the device
							deviceManager.delete(selectedDevice);
							AppUtils.hideKeyboardForActivity(activity);
						}
					});

			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
        }
    };
    
    /**
     * Run as the application's remove-failed callback: closes the loading dialog if it is showing
     * and reports the error.
     */
    private Runnable removeFailedRunnable = new Runnable()
    {
        public void run()
        {
            if (loadingDialog != null)
            {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }
            
            Toast.makeText(
	               	context,
	               	context.getResources().getString(R.string.family_member_removed_error),
	               	Toast.LENGTH_SHORT ).show();
        }
    };
    
    private View.OnClickListener historyClick = new View.OnClickListener()
    {
        // Makes the shown device the activity's selected device before opening the history map, so
        // the map shows this member.
        public void onClick(View v)
        {
			AnalyticsTracker.logEvent("clk", "slidingMenu_myLocationHistoryProfileScreen");
                      
            Intent intent = new Intent();
            intent.putExtra("deviceId", selectedDevice.getDeviceId());
            intent.putExtra("forceFragmentReloadEvenIfItIsOpened", true);
        	((Main)activity).setSelectedDevice(selectedDevice);
			((Main)activity).openFragment(new MapSliderFragment(), true);
        }
    };
    
    public View.OnClickListener changePhotoClick = new View.OnClickListener() 
	{
		// With storage permission the photo dialog opens now; otherwise the permission is
		// requested and onRequestPermissionsResult opens the dialog once granted.
		public void onClick(View v) {
	        try
	        {
	            if (PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
	            {
		        	photoDialog = buildPhotoDialog();
					photoDialog.show();
	            }
	            else
	            {
			        PermissionHelper.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
	                return;
	            }
	        }
	        catch (NullPointerException npe)
	        {
	        	Logger.logError(context.getClass().getName(), "Error on change Photo.");
	            return;
	        }
		}
	};
	
	/**
	 * Run as the device-synced callback. It reloads selectedDevice from the store and refills the
	 * fields, which also retakes the original* snapshots from the synced values.
	 */
	private Runnable loadDeviceRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			selectedDevice = deviceManager.getByKey(deviceId);
			populateFields();
			if (progressDialog != null)
				if (progressDialog.isShowing())
					progressDialog.dismiss();
		}
	};
	
	/**
	 * Acts only while progressDialog is showing. Retry calls deviceManager.clearAll(), and cancel
	 * just closes the error dialog.
	 */
	private Runnable saveFailedRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (progressDialog != null)
			{
				if (progressDialog.isShowing())
				{
					progressDialog.dismiss();

					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setTitle(R.string.signin_conn_error_title);
					dialog.setMessage(R.string.no_error_getting_info_for_date);
					dialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							deviceManager.clearAll();
						}
					});
					dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	};

	/**
	 * Shows the near address on any message.
	 */
	@SuppressLint("HandlerLeak")
	public final Handler  messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) 
        {
            // Set address to the address or set an error message if none is known.
            String thisAddress = addressText;
    		// Null or empty addresses show the not-found text. The result replaces the
    		// "|checkinAddress|" placeholder and is parsed as HTML, so markup in the address is
    		// rendered.
    		if (thisAddress == null || TextUtils.isEmpty(thisAddress))
    			thisAddress = resources.getString(R.string.profile_addr_notfound);
			
			String text = context.getString(R.string.card_checkin_description_address).replace("|checkinAddress|", thisAddress);
    		addressLabel.setText(Html.fromHtml(text));
        }
	};
	
	/**
	 * Tab 0 shows the profile content and the options menu; tab 1 shows the location content and
	 * hides the menu. Any other value changes nothing.
	 */
	private void updateTabs()
	{
		if (selectedTab == 0)
		{
			locationContent.setVisibility(View.GONE);
			profileContent.setVisibility(View.VISIBLE);
			profileTabLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
			locationTabLabel.setTextColor(ContextCompat.getColor(context, R.color.base_color_icons));
			profileTabIndicator.setVisibility(View.VISIBLE);
			locationTabIndicator.setVisibility(View.GONE);
			setMenuVisibility(true);
		}
		else if (selectedTab == 1)
		{
			locationContent.setVisibility(View.VISIBLE);
			profileContent.setVisibility(View.GONE);
			profileTabLabel.setTextColor(ContextCompat.getColor(context, R.color.base_color_icons));
			locationTabLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
			profileTabIndicator.setVisibility(View.GONE);
			locationTabIndicator.setVisibility(View.VISIBLE);
			setMenuVisibility(false);
		}
	}
	
	private View.OnClickListener tabClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Dispatches on the clicked view's id, so this one listener serves both tab headers.
			if (v.getId() == R.id.rlTabProfile)
			{
				selectedTab = 0;
				updateTabs();
			}
			else if (v.getId() == R.id.rlTabLocation)
			{
				selectedTab = 1;
				updateTabs();
			}
		}
	};
	
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean focused)
		{
			// Hides the keyboard when the name or number input loses focus.
			if (!focused)
			{
				hideKeyboard(view);
			}
		}
	};
	
	public final void hideKeyboard(View focusedView)
	{
		if (activity != null && focusedView != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	}
	
	private boolean hasChanges()
	{
		// Compares ignoring case, so changing only letter case, such as "anna" to "Anna", is not a
		// change and is not saved. A null original always counts as a change.
		return originalName == null || !nameInput.getText().toString().equalsIgnoreCase(originalName)
				|| originalBirthDate == null || !birthDateInput.getText().toString().equalsIgnoreCase(originalBirthDate)
				|| originalGender == null || !genderInput.getText().toString().equalsIgnoreCase(originalGender)
				|| originalAdmin == null || originalAdmin.booleanValue() != adminCheckBox.isChecked();
	}
	
	/**
	 * The birth date and gender inputs act as triggers: gaining focus opens a picker dialog, and
	 * closing it clears focus so the next tap opens it again. The text watchers recompute dirty
	 * after every change in these fields.
	 */
	private void setupListeners() {
	    birthDateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
			        
		            // The picker starts at the field's date or, if the field does not parse, at
		            // today; its month is 0-based, like Calendar.MONTH.
		            Calendar cal = Calendar.getInstance();
		            final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
					String bd = birthDateInput.getText().toString();
		            try {
		            	Date date = dateFormat.parse(bd);
		            	cal.setTime(date);
		            }
		            catch (Exception ex) 
		            {
		            	cal = Calendar.getInstance();
		            }

		        	birthDatePicker = new DatePickerDialog(context, R.style.AppCompatAlertDialogStyle, new DatePickerDialog.OnDateSetListener() {
			            public void onDateSet(DatePicker view, 
			            		int year, int month, int day) {
			                Calendar cal = Calendar.getInstance();
			                cal.set(Calendar.YEAR, year);
			                cal.set(Calendar.MONTH, month);
			                cal.set(Calendar.DATE, day);
			                String date = dateFormat.format(cal.getTime());
			                birthDateInput.setText(date);
			                // Stop editing the birthdate
			            	birthDateInput.clearFocus();
			            }
			        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		        	birthDatePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							birthDateInput.clearFocus();
						}
					});
		        	birthDatePicker.show();
				}
			}
		});
        genderInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) 
			{
				dirty = hasChanges();
			}
		});
        birthDateInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void afterTextChanged(Editable s) 
			{
				dirty = hasChanges();
			}
		});
        genderInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					final String[] cs = new String[]{context.getString(R.string.gender_male),context.getString(R.string.gender_female)};
					// genderIndex preselects the current choice, with -1 meaning no choice;
					// picking an item updates both the index and the field text, and that text
					// change recomputes dirty.
					builder.setSingleChoiceItems(cs, genderIndex, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							genderIndex = which;
							genderInput.setText(cs[which]);
							dialog.dismiss();
						}
					});
			    	builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			    		
			    	});
			    	builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							genderInput.clearFocus();
						}
					});
			    	AlertDialog dlg = builder.create();
			    	dlg.show();
				}
			}
		});
		
	}
	
	/**
	 * An empty name turns the input, icon and label red; the save in onHiddenChanged also skips
	 * empty names.
	 */
	TextWatcher nameWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			//reflect the red color on the UI for the name when it is empty
	    	if (s.length() == 0)
	    	{
				nameInput.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.red_button_dark), PorterDuff.Mode.SRC_ATOP);
				nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.red_button_dark));
				nameLabel.setTextColor(ContextCompat.getColor(context, R.color.red_button_dark));	    		
	    	}
	    	else	    		
	    	{
				nameInput.getBackground().clearColorFilter();
				nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
				nameLabel.setTextColor(ContextCompat.getColor(context, R.color.profile_light_grey));	    		
	    	}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void afterTextChanged(Editable s)
		{
			// Recomputed from all fields, so typing a name back to its original value clears a
			// pending save unless another field still differs.
			dirty = hasChanges();
		}
		
	};
	
	TextWatcher numberWatcher = new TextWatcher()
	{
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			//reflect the red color on the UI for the number when it is empty
	    	if (s.length() == 0)
	    	{
				numberInput.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.red_button_dark), PorterDuff.Mode.SRC_ATOP);
				numberIcon.setColorFilter(ContextCompat.getColor(context, R.color.red_button_dark));
				numberLabel.setTextColor(ContextCompat.getColor(context, R.color.red_button_dark));	    		
	    	}
	    	else	    		
	    	{
				numberInput.getBackground().clearColorFilter();
				numberIcon.setColorFilter(ContextCompat.getColor(context, R.color.profile_light_grey));
				numberLabel.setTextColor(ContextCompat.getColor(context, R.color.profile_light_grey));	    		
	    	}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		public void afterTextChanged(Editable s)
		{
			dirty = (originalNumber == null || !s.toString().equalsIgnoreCase(originalNumber)); 
		}		
	};
	
	CompoundButton.OnCheckedChangeListener adminCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		
		// dirty is recomputed on every change, including the revert below. Only user presses open
		// the confirmation dialog, so the programmatic setChecked used for reverting does not open
		// a second one. "No" or cancelling restores the previous state, and "Yes" keeps it.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
			dirty = hasChanges();
    		
    		if (buttonView.isPressed()) {
	    		final CompoundButton view = buttonView;
	    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    		if (isChecked)
	    			builder.setMessage(context.getString(R.string.dialog_admin_device_upgrade));
	    		else
	    			builder.setMessage(context.getString(R.string.dialog_admin_device_downgrade));
	    		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			}
	    		});
	    		builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				view.setChecked(!isChecked);
	    				dialog.dismiss();
	    			}
	    		});
	    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				view.setChecked(!isChecked);
	    			}
	    		});
	    		builder.show();
	    	}
		}

	};

}
