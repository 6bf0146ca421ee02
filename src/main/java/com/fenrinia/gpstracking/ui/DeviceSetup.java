/*
 * Collects a name, birth date, gender and optional photo for the store's current device, saves
 * them, and moves on to the permission carousel or the main screen. onCreate loads the device,
 * fills the fields from its stored config properties, and wires the pickers, the name check and
 * the buttons. Tapping Next runs saveRunnable on a worker thread while a non-cancelable progress
 * dialog shows. That runnable hands finishRunnable and errorRunnable to ZmApplication, and
 * whichever of them runs dismisses the dialog. Both runnables read the static activityVisible
 * flag, which the lifecycle callbacks keep current, and do nothing while the screen is hidden.
 */
package com.fenrinia.gpstracking.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngine;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.permissions.PermissionHelper;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.config.AppConfig.PackageSettings;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppConfigProvider;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceAccountStatus;
import com.fenrinia.gpstracking.general.DeviceAccountStatus.OwnerInfo;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;
import com.fenrinia.gpstracking.ui.factory.ChangePhoto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen that edits the profile of the store's current device before the first session; the back
 * key is swallowed, so the user leaves only through Next.
 */
@SuppressLint("InlinedApi")
public class DeviceSetup extends ZmActivity {
	
	private static PackageSettings packageSettings;						// The configuration object
	private static AppConfigProvider sharedState							= new AppConfigProvider();
	/**
	 * Static, so the save runnables see the latest state even after this instance is paused;
	 * onCreate, onStart and onResume set it true, and onPause, onStop and onDestroy set it false.
	 */
	private static boolean activityVisible									= false;
	private Button nextButton;
	Context context;
	private Activity activity;
	private ZmApplication app;
	private AlertDialog progressDialog, errorDialog;
	private SettingsStore settings;
	private TextView nameErrorView;
	private ImageView nameIcon;
	private ImageView birthDateIcon;
	private ImageView genderIcon;
	private EditText childNameField;
	private ImageView profilePhoto;
	/**
	 * Gate for Next: true only while the name field holds at least one character; set in onCreate
	 * and by nameWatcher.
	 */
	private boolean hasName = false;
	private Boolean falseValue						= Boolean.FALSE;
	private Boolean trueValue							= Boolean.TRUE;
	/**
	 * Set when the launching intent carries a byFamilyCode extra, whatever its value; it makes the
	 * device user type "child15" and is forwarded to the next screen.
	 */
	private boolean fromFamilyCode					= false;
	private boolean fromSmsInvitation				= false;
	/**
	 * True only when the current device is admin or parent and no other stored device is;
	 * forwarded as needCreateAlerts. With this parent device plus a second parent device in the
	 * store, it ends false.
	 */
	private boolean needCreateAlerts			  	= false;
	Store deviceRepository;
	
	protected AlertDialog photoDialog;
	/**
	 * Kept while the photo dialog is open so onActivityResult can forward results to it; the
	 * dialog's cancel and save buttons clear it.
	 */
	protected ChangePhoto changePhoto;
	
	protected DeviceAccountStatus ownerProvider;
	protected OwnerInfo ownerInfo;
	/**
	 * Passed as the request code when finishRunnable starts the next screen.
	 */
	public int requestCode;
	
	Device device;
	
	EditText birthDateField;
	EditText genderField;
	
	DatePickerDialog datePicker;
	
	private String genderText										= "";
	private String birthDateText									= "";
	
	/**
	 * Position of the chosen item in the gender dialog, or -1 when none; -1 opens the dialog with
	 * nothing checked and saves gender as an empty string.
	 */
	int genderIndex													= -1;
	
	/**
	 * maleIndex and femaleIndex match the order of the genders array built in the gender field's
	 * focus listener.
	 */
	private final int maleIndex										= 0;
	private final int femaleIndex									= 1;
	/**
	 * Read from the ignorePermissions boolean extra; when true, finishRunnable opens Main instead
	 * of the permission carousel.
	 */
	private boolean ignorePermissions = false;



	@Override
	public final String getScreenName() {
		// Looks the screen name up by this class's fully qualified name; the result is null if the
		// map has no entry.
		return ScreenNames.screenNames.get(DeviceSetup.class.getName());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Window features must be requested before the content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		AppUtils.applyStatusBarColor(this);
		
		this.context = this;
		this.activity = this;
		activityVisible = true;
		settings = SettingsStoreFactory.create(context);
		
		setContentView(R.layout.device_setup);
		
		Bundle bundleUnlock = getIntent().getExtras();
		
		this.app = (ZmApplication) getApplication();
		packageSettings = AppConfigProvider.getConfigForPackage(context);

		LocationEngine locationEngine = new LocationEngine(this, AppUtils.createActivityRecognitionIntent(context));
		locationEngine.acquireLocationOnce();
		
		ownerProvider = new DeviceAccountStatus(this.getApplicationContext());
		// Its picture bitmap feeds the profile preview at the end of onCreate.
		ownerInfo = ownerProvider.getOwnerInfo2();
		
		deviceRepository = DeviceManager.getStore(this.context);
		
		this.device = deviceRepository.getDevice();
		// needCreateAlerts starts true for an admin or parent device; the loop below then clears
		// it if any other stored device, told apart by id, is admin or parent.
		if(this.device.isAdminOrParent()){
			this.needCreateAlerts = true;
		}
		
		for(Device iterRow : deviceRepository.getAll()){
			if(this.device.getId() != iterRow.getId()){
				if(iterRow.isAdminOrParent()){
					this.needCreateAlerts = false;
				}
			}
		}
		
		// Extras may be absent; byFamilyCode and bySMSInvitation count by presence only,
		// ignorePermissions by its boolean value.
		if (bundleUnlock != null) {
			if (bundleUnlock.containsKey("byFamilyCode"))
				fromFamilyCode = true;
			if (bundleUnlock.containsKey("bySMSInvitation"))
				fromSmsInvitation = true;
			if (bundleUnlock.containsKey("ignorePermissions"))
				ignorePermissions = bundleUnlock.getBoolean("ignorePermissions", false);
		}
		
		Logger.debug(DeviceSetup.class.getName(), "mOwnerInfo picture: "+ownerInfo.picture);
		Logger.debug(DeviceSetup.class.getName(), "mDeviceRoundedAvatar: "+device.getRoundedAvatar(context));
		
		// Family-code joins set the type "child15" here, and saveRunnable sets it again before the
		// device is saved.
		if (fromFamilyCode){
			this.device.setUserType("child15");
		}
		
		nameErrorView = (TextView) findViewById(R.id.tvPhoneNameError);
		
		childNameField = (EditText) findViewById(R.id.etChildName);
		birthDateField = (EditText) this.findViewById(R.id.etBirthDate);
		genderField = (EditText) this.findViewById(R.id.etGender);

		
		nextButton = (Button) findViewById(R.id.btnNext);
		
		profilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
		
		nameIcon = (ImageView) this.findViewById(R.id.ivNameIcon);
		birthDateIcon = (ImageView) this.findViewById(R.id.ivBirthDate);
		genderIcon = (ImageView) this.findViewById(R.id.ivGender);
		
		nameIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
		birthDateIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
		genderIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon));
		
		// Index 2 of getCompoundDrawables is the right-hand drawable; it gets the same grey tint
		// as the three icons.
		Drawable genderFieldCompoundRight = genderField.getCompoundDrawables()[2];
		genderFieldCompoundRight.setColorFilter(ContextCompat.getColor(context, R.color.grey_menu_icon), PorterDuff.Mode.SRC_ATOP);
		
		int colorWhite = ContextCompat.getColor(context, R.color.white);
		
		this.childNameField.setHintTextColor(colorWhite);
		
		
		// The name is prefilled before the watcher is attached, so the watcher never sees the
		// prefill; hasName is computed directly further down instead.
		if (childNameField != null) {
			String deviceName = device.getName();
			if (deviceName != null) {
				childNameField.setText(deviceName);
			}
			childNameField.addTextChangedListener(nameWatcher);
		}

		if (	nextButton != null )
			nextButton.setOnClickListener( nextClickListener );
		

		profilePhoto.setVisibility(View.VISIBLE);
		profilePhoto.setOnClickListener(photoClickListener);

		// Mirrors nameWatcher for the prefilled text: an empty or null device name shows the error
		// label and keeps Next inert.
		hasName = false;
		if (childNameField != null) {
			hasName = !TextUtils.isEmpty(childNameField.getText().toString());
		}

		if (!hasName) {
			if (nameErrorView != null)
				nameErrorView.setVisibility(View.VISIBLE);
		} else {
			if (nameErrorView != null)
				nameErrorView.setVisibility(View.GONE);
		}

		// The date picker opens on focus, not on click; both of its callbacks clear focus so the
		// next tap can gain focus and reopen it.
		birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					Calendar mcurrentDate = Calendar.getInstance();
					
					// Uses the device locale's short date format, the same one used to display and
					// later re-parse the field, so all three agree.
					final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
					
					String currentBirthDateString = birthDateField.getText().toString();
					
					// Unparseable or empty text falls back to today's date as the picker's
					// starting value.
					try {
						mcurrentDate.setTime(dateFormat.parse(currentBirthDateString));
					} catch(Exception e) {
						mcurrentDate = Calendar.getInstance();
						// just use default date of device
					}
					
					int mYear=mcurrentDate.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, as DatePickerDialog expects, so no offset is
					// needed; March is 2.
					int mMonth=mcurrentDate.get(Calendar.MONTH);
					int mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);

					datePicker = new DatePickerDialog(context, R.style.AppCompatAlertDialogStyle,new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

							// Builds the date on top of the current time of day; only the date
							// part reaches the field through dateFormat.
							Calendar c = Calendar.getInstance();
							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							String dateString = dateFormat.format(c.getTime());
							
							birthDateField.setText(dateString);
							birthDateField.clearFocus();
						}
					},mYear, mMonth, mDay);
					datePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							birthDateField.clearFocus();
						}
					});
					datePicker.show();
				}
			}
		});
		
		// The gender dialog opens on focus; choosing an item stores its index, shows its label and
		// dismisses, and every dismissal clears focus so another tap reopens it.
		genderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					final CharSequence[] genders = {context.getString(R.string.gender_male), context.getString(R.string.gender_female)};
					
					builder.setSingleChoiceItems(genders, genderIndex, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							genderIndex = which;

							genderField.setText(genders[which]);
							
							dialog.dismiss();
						}
					});
					
					builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,	int which) {

							dialog.dismiss();
						}
					});
					
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							genderField.clearFocus();
						}
					});
					
					builder.create().show();
				}
			}
		});
		
		// Stored birth dates use the fixed pattern yyyy-MM-dd; for example, "2012-03-05" parses
		// and is shown in the locale's short format, while a missing or malformed value leaves the
		// field empty.
		String birthString = this.device.getCfgProperty("birth");
		
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
		
		Date birthDate = null;
		
		try {
			birthDate = dateFormater.parse(birthString);
		} catch (Exception e) {
			// no stored birth date; leave the field empty
		}
		
		java.text.DateFormat dateUI = null;
		
		if (birthDate != null) {
			dateUI = android.text.format.DateFormat.getDateFormat(context);
			String dateString = dateUI.format(birthDate);
			birthDateField.setText(dateString);
			birthDateText = dateString;
		} else {
			birthDateField.setText("");
		}
		
		String genderString = this.device.getCfgProperty("gender");
		
		String genderText = "";
		
		// Matching ignores case, so "Male" or "MALE" select index 0; any other value leaves
		// genderIndex at -1 and the field blank.
		if (genderString != null && genderString.equalsIgnoreCase("male")) {
			genderIndex = maleIndex;
			genderText = context.getString(R.string.gender_male);
		} else {
			if (genderString != null && genderString.equalsIgnoreCase("female")) {
				genderIndex = femaleIndex;
				genderText = context.getString(R.string.gender_female);
			}
		}
		
		// The local genderText shadows the field of the same name; this copies the result into the
		// field.
		this.genderText = genderText;
		
		genderField.setText(genderText);
		
		// A null picture leaves the layout's own image in place.
		showProfilePhoto(ownerInfo.picture);
		
		// Turns Wi-Fi on when the manager reports it off; a null manager skips this.
		WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if ((wm != null) && ( !wm.isWifiEnabled() )) {
			wm.setWifiEnabled(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tracking the first down event lets onKeyUp recognise the matching release; repeats fall
		// through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only a tracked, uncanceled back release is consumed, so back never closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {

			// the back key is swallowed on this screen
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		activityVisible = true;
		AnalyticsTracker.startSession(this);
    	AnalyticsTracker.logEvent("open", "deviceSetup_actSelf");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		activityVisible = false;
		AnalyticsTracker.endSession();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		activityVisible = true;
		ZmApplication.onActivityHidden();
	}
    
	@Override
	public void onPause() {
    	super.onPause();
    	activityVisible = false;
    	ZmApplication.onActivityHidden();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Photo capture or gallery results go to the open ChangePhoto view; after cancel or save
		// it is null and such results are ignored.
		if (changePhoto != null) {
			changePhoto.handleResult(requestCode, resultCode, data);
		}
		// Result code 1 is the value finishRunnable passes to setResult; receiving it closes this
		// screen.
		if (resultCode == 1) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityVisible = false;
	}
	
	private TextWatcher nameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any non-empty text counts as a name, even spaces alone.
			if (TextUtils.isEmpty(s.toString())) {
				hasName = false;
				if (nameErrorView != null)
					nameErrorView.setVisibility(View.VISIBLE);
			} else {
				hasName = true;
				if (nameErrorView != null)
					nameErrorView.setVisibility(View.GONE);
			}
		}
	};

	private Runnable saveRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// Looper.prepare gives this worker thread a looper; calling it twice on one thread
			// throws, so each run needs a new thread, which each Next tap provides.
			Looper.prepare();
			
			String birthDate = birthDateField.getText().toString();
			
			Date date = null;
			
			// Parses the field with the locale format it was shown in, then rewrites it as
			// yyyy-MM-dd; a field parsed as 5 March 2012 is stored as "2012-03-05". An empty or
			// unparseable field stores an empty birth date.
			java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
			
			String dateString = "";

			try {
				date = format.parse(birthDate);
			} catch (Exception e) {
				Logger.error(getClass().getName(), "saveDeviceProperties() " + e.getMessage());
			}

			if (date != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateString = dateFormat.format(date);
			}
			
			String genderString = "";
			
			// An index of -1, meaning nothing was chosen, stores an empty gender.
			if (genderIndex == maleIndex) {
				genderString = "male";
			} else if (genderIndex == femaleIndex) {
				genderString = "female";
			}
			
			String deviceName = childNameField.getText().toString();
			
			// All edits go onto the in-memory device before a single save call.
			device.storeCfgProperty("gender", genderString);
			device.storeCfgProperty("birth", dateString);
			device.setName(deviceName);
			
			if (fromFamilyCode) {
				device.setUserType("child15");
			}
			
			deviceRepository.save(device);

			// Both runnables are registered only after save returns; this class never runs them
			// itself.
			ZmApplication.setTask2(errorRunnable);
			ZmApplication.setTask1A(finishRunnable);
			
			deviceRepository.clearAll();
		}
	};
	
	
	private View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v1) {
			
			// Without a name the click does nothing; the visible error label is the only feedback.
			if (!hasName) {
				return;
			}
			
			AppUtils.hideKeyboard(context, v1.getWindowToken());
			
			// The save runs off the UI thread; the progress dialog below stays until
			// finishRunnable or errorRunnable dismisses it, and neither back nor outside taps
			// cancel it.
			Thread thread = new Thread(saveRunnable);
			thread.setName(DeviceSetup.this.getClass().getName() + "-NextAction");
			thread.start();
			
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.progress_dialog_with_text, null);
			
			ProgressBar dialogPb = (ProgressBar) dialogView.findViewById(R.id.pbDialogProgress);
			
			dialogPb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), android.graphics.PorterDuff.Mode.SRC_IN);
			
			TextView dialogText = (TextView) dialogView.findViewById(R.id.tvDialogMessage);
			dialogText.setText(getString(R.string.getting_data_from_server));
					
			AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context);
			
			progressDialogBuilder.setView(dialogView);
			progressDialog = progressDialogBuilder.create();
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();				
		}
	};
	
	
	private Runnable finishRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// Returns early while the screen is hidden, leaving the progress dialog and the
			// registered tasks untouched.
			if(!activityVisible){
				return;
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// Clears both registrations so neither runnable is kept past this transition.
			ZmApplication.setTask2(null);
            ZmApplication.setTask1A(null);
            Intent goToFirstScreen = new Intent(context, CarouselPermissionActivity.class);
            
            // skip the permission carousel when asked to
            if(ignorePermissions){
            	goToFirstScreen = new Intent(context, Main.class);
            }
			
			// Devices that are neither admin nor parent ask the next screen to open chat.
			if (!device.isAdminOrParent()){				
				goToFirstScreen.putExtra("goToChatScreen", true);
			}
			
			goToFirstScreen.putExtra("needAlertSync", true);
			goToFirstScreen.putExtra("needCreateAlerts", needCreateAlerts);
            goToFirstScreen.putExtra("firstSession", true);
			if (fromFamilyCode) {
				goToFirstScreen.putExtra("byFamilyCode", true);
			}
			if (fromSmsInvitation) {
				goToFirstScreen.putExtra("bySMSInvitation", true);
			}
			
			// ask the next screen to sync agendas and notes
			goToFirstScreen.putExtra("needAgendaSync", true);
			goToFirstScreen.putExtra("needNotesSync", true);
			
			// NEW_TASK with CLEAR_TASK starts the next screen in a fresh task, removing this
			// screen and anything beneath it.
			goToFirstScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivityForResult(goToFirstScreen, requestCode);
			// Sets this screen's result to 1, the code onActivityResult treats as a signal to
			// finish.
			setResult(1);
		}
	};
	
	private Runnable errorRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// Same visibility guard as finishRunnable; otherwise the progress dialog is dismissed
			// and a non-cancelable error dialog with an OK button appears, leaving the user here
			// to try Next again.
			if(!activityVisible){
				return;
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(R.string.app_name);
			alert.setMessage(R.string.signin_conn_error_message);
			errorDialog = alert.create();
			errorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			errorDialog.setCancelable(false);
			errorDialog.show();
		}
	};

	private void showProfilePhoto(Bitmap photo) {
		if (photo != null) {
			// roundCorners is applied with 100 to each non-null bitmap before display.
			photo = ApiUtils.roundCorners(photo, 100);
			profilePhoto.setImageBitmap(photo);
		}
	}
	
	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Without storage write permission, the tap only requests it;
				// onRequestPermissionsResult opens the dialog once the permission is granted.
				if (!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
					return;
				}
				photoDialog = createPhotoDialog();
				photoDialog.show();
			} catch (NullPointerException npe) {
				Logger.error(context.getClass().getName(), "Error on change Photo." );
			}
		}
	};
	
	
	private AlertDialog createPhotoDialog() {
		
		// Each call inflates a fresh ChangePhoto view into the field, bound to the current device
		// and the preview image.
		AnalyticsTracker.logEvent("open", "deviceSetup_photoDialog");
		changePhoto = (ChangePhoto) getLayoutInflater().inflate(R.layout.settings_photo, null);
		changePhoto.setup(device, (Activity) context, profilePhoto);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        TextView titleView = new TextView(this);
        titleView.setText( getResources().getString(R.string.cp_title) );
        titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.base_color_primary));
        titleView.setPadding(30, 20, 0, 0);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white));
        titleView.setTextSize(20f);

        builder.setCustomTitle( titleView );
        builder.setView( changePhoto );
        builder.setCancelable( true );
        
        builder.setNegativeButton( getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	changePhoto = null;
                dialog.dismiss();
            }
        });
        
        builder.setPositiveButton( getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	// A null bitmap returns before saving, updating the preview or clearing
            	// changePhoto.
            	final Bitmap bitmap = changePhoto.getBitmap();
        		
            	if (bitmap == null) {
            		return;
            	}
        		
            	if (bitmap != null) {
            		
            		// The image save runs on its own worker thread; the toast below appears at
            		// once, without waiting for saveWithImage.
            		Thread thread = new Thread(new Runnable() {
            			
            			@Override
            			public void run() {
            				
            				Looper.prepare();
            				
            				deviceRepository.saveWithImage(device, bitmap);
            			}
            		});
            		thread.setName(DeviceSetup.this.getClass().getName() + "-SyncDevicesPhoto");
            		thread.start();
            		
            		Toast toast = Toast.makeText(context, getResources().getString(R.string.cp_saved_message), Toast.LENGTH_SHORT);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.show();
            	}
            	
            	// The preview shows the new bitmap immediately, rounded by showProfilePhoto.
            	showProfilePhoto(bitmap);
            	
            	changePhoto = null;
            	
            	dialog.dismiss();
            }
        });

        return builder.create();
		
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String perms[], int[] grantResults) {
		switch (requestCode) {
			// Only request code 5001 is handled; the dialog opens only when the first result is a
			// grant, and an empty result array, which a cancelled request can produce, does
			// nothing.
			case 5001:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					photoDialog = createPhotoDialog();
	            	photoDialog.show();
				}
				break;
		}
	}
}
