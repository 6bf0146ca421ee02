/*
 * Edits a location alert's title, place, alert type, devices, weekdays and time window, then hands
 * every value back to the caller when the screen closes. onCreate seeds the fields from the
 * launching Intent's extras and fills the summary rows. Each row opens a dialog through
 * showSelectionDialog, and the dialog's checkbox or radio listeners change the fields at once; OK
 * only refreshes the row's summary text. Back or the toolbar home button returns all fields
 * through buildResultIntent with RESULT_OK. Every onStop starts a background thread that commits
 * the AlertRepository. The static context is set in onCreate and used by all the dialog and
 * summary helpers.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.repository.AlertRepository;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.factory.DeviceAvatar;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AddAlertInfo extends ZmActivity
{

	/**
	 * Store obtained in onCreate; its getAll() list supplies the devices offered in the device
	 * dialog and named in the device summary.
	 */
	public static Store dataManager = null;
	public static boolean syncing = false;
	public static boolean initialized = true;
	private ToolbarManager actionBarFactory;
	private RelativeLayout mainLayout;
	private LinearLayout alertTypeLayout;
	private LinearLayout devicesLayout;
	private LinearLayout daysLayout;
	private LinearLayout startTimeLayout;
	private LinearLayout endTimeLayout;
	/**
	 * Device ids currently chosen, kept in the order they were checked; a Bundle extra "devices"
	 * replaces this list outright in onCreate.
	 */
	private ArrayList<String> selectedDevices = new ArrayList<String>();
	/**
	 * Day codes such as "mon" or "wed", in the order they were checked, which is also the order
	 * the days summary lists them.
	 */
	private ArrayList<String> selectedDays = new ArrayList<String>();
	/**
	 * Times use the "HHhMM" form the time dialog parses by splitting on "h"; the defaults cover
	 * the whole day from 00h00 to 23h59.
	 */
	String startTime = "00h00";
	String endTime = "23h59";
	private TextView daysSummary;
	private TextView devicesSummary;
	private TextView startTimeSummary;
	private TextView endTimeSummary;
	private TextView alertTypeSummary;
	/**
	 * Alert type value stored as the tag of the chosen radio button; updateTypeSummary shows the
	 * combined close-or-away label for this default and for any value that is not getAway or
	 * getClose.
	 */
	private String typeCode = "getCloseAway";
	private List<Device> devices;
	/**
	 * Static id-to-device map, cleared and rebuilt from devices before each use, so a repeated
	 * device id yields a single dialog row.
	 */
	private static Map<String, Device> deviceMap = null;
	private EditText titleEdit;
	private String title;
	private String placeName;
	/**
	 * Boxed so that when no "radius" extra arrives it stays null, and that null is what
	 * buildResultIntent sends back.
	 */
	private Float radius;
	private RadioGroup placesGroup;
	/**
	 * Number of place radio buttons read from rgPlaces; the group needs at least this many
	 * RadioButton children or the casts and getText calls fail.
	 */
	private int placeCount = 3;
	/**
	 * Labels of the place radio buttons, filled once in onCreate and compared by titleWatcher
	 * against the typed title.
	 */
	private ArrayList<String> placeNames = new ArrayList<String>();

	/**
	 * Static reference to the current activity, assigned in onCreate; dialogs, getDayName and the
	 * sync thread all reach resources through it.
	 */
	static Context context;

	@Override
	public final String getScreenName()
	{
		return ScreenNames.screenNames.get(AddAlertInfo.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.applyStatusBarColor(this);

		setContentView(R.layout.add_alert_info);
		// Assigned before any helper runs, since the summary updates later in onCreate read their
		// strings through this static field.
		context = this;

		this.actionBarFactory = new ToolbarManager(this, context, 1);
		this.actionBarFactory.setTitle(R.string.alert_place_setup);
		dataManager = DeviceManager.getStore(context);
		devices = dataManager.getAll();

		titleEdit = (EditText) findViewById(R.id.etAlertTitle);

		placesGroup = (RadioGroup) findViewById(R.id.rgPlaces);

		titleEdit.addTextChangedListener(titleWatcher);
		placesGroup.setOnCheckedChangeListener(placeChangeListener);

		RadioButton currPlace;
		// Snapshot the radio labels before any listener can change the title, so titleWatcher has
		// names to match against.
		for (int i = 0; i < placeCount; i++)
		{
			currPlace = (RadioButton) placesGroup.getChildAt(i);
			placeNames.add(currPlace.getText().toString());
		}

		mainLayout = (RelativeLayout) findViewById(R.id.rlAddAlertMain);
		ImageView alertTypeButton = (ImageView) findViewById(R.id.btnAlertType);

		alertTypeLayout = (LinearLayout) findViewById(R.id.llAlertType);
		alertTypeButton.setOnClickListener(this.alertTypeClickListener);
		alertTypeLayout.setOnClickListener(this.alertTypeClickListener);

		ImageView devicesButton = (ImageView) findViewById(R.id.btnDevices);
		devicesLayout = (LinearLayout) findViewById(R.id.llDevices);
		devicesButton.setOnClickListener(this.devicesClickListener);
		devicesLayout.setOnClickListener(this.devicesClickListener);

		ImageView daysButton = (ImageView) findViewById(R.id.btnDays);
		daysLayout = (LinearLayout) findViewById(R.id.llDays);
		daysButton.setOnClickListener(this.daysClickListener);
		daysLayout.setOnClickListener(this.daysClickListener);

		ImageView startTimeButton = (ImageView) findViewById(R.id.btnStarttime);
		startTimeLayout = (LinearLayout) findViewById(R.id.llStartTime);
		startTimeButton.setOnClickListener(this.startTimeClickListener);
		startTimeLayout.setOnClickListener(this.startTimeClickListener);

		ImageView endTimeButton = (ImageView) findViewById(R.id.btnEndtime);
		endTimeLayout = (LinearLayout) findViewById(R.id.llEndTime);
		endTimeButton.setOnClickListener(this.endTimeClickListener);
		endTimeLayout.setOnClickListener(this.endTimeClickListener);

		daysSummary = (TextView) findViewById(R.id.tvSummaryDays);
		devicesSummary = (TextView) findViewById(R.id.tvSummaryDevices);
		startTimeSummary = (TextView) findViewById(R.id.tvSummaryStarttime);
		endTimeSummary = (TextView) findViewById(R.id.tvSummaryEndtime);
		alertTypeSummary = (TextView) findViewById(R.id.tvSummaryAlertType);

		// Each key is optional; a missing key leaves the field's default, so a fresh alert opens
		// with getCloseAway and 00h00 to 23h59.
		Bundle extras = this.getIntent().getExtras();

		if (extras != null)
		{
			if (extras.containsKey("title"))
			{
				title = extras.getString("title");
			}

			if (extras.containsKey("placeName"))
			{
				placeName = extras.getString("placeName");
			}

			if (extras.containsKey("typeCode"))
			{
				typeCode = extras.getString("typeCode");
			}

			if (extras.containsKey("radius"))
			{
				radius = extras.getFloat("radius");
			}

			if (extras.containsKey("startTime"))
			{
				startTime = extras.getString("startTime");
			}
			if (extras.containsKey("endTime"))
			{
				endTime = extras.getString("endTime");
			}
			if (extras.containsKey("devices"))
			{
				selectedDevices.clear();
				// The cast trusts the caller to have put an ArrayList of strings; the earlier
				// clear only empties the list being replaced.
				selectedDevices = (ArrayList<String>) extras.getSerializable("devices");
			}
			if (extras.containsKey("days"))
			{
				selectedDays.clear();
				selectedDays = (ArrayList<String>) extras.getSerializable("days");
			}
		}

		// Restores the place and title only when a title arrived. Checking the matching radio
		// makes placeChangeListener copy the place name into the title, then setText(title)
		// overwrites it and titleWatcher re-checks or clears the radio to match the title. For
		// example, with placeName equal to one button's label and a different title, the radio
		// ends up cleared while placeName keeps its value.
		if (titleEdit != null && !TextUtils.isEmpty(title))
		{
			RadioButton currRadioButton;
			for (int i = 0; i < placeCount; i++)
			{
				currRadioButton = (RadioButton) placesGroup.getChildAt(i);

				if (currRadioButton.getText().toString().equalsIgnoreCase(placeName))
				{
					currRadioButton.setChecked(true);
				}
			}

			titleEdit.setText(title);
		}

		// Fill all five summary rows from the seeded fields so the screen shows restored values
		// before any dialog opens.
		updateTypeSummary();
		updateDevicesSummary();
		updateDaysSummary();
		updateTimeSummary("startTime");
		updateTimeSummary("endTime");

		// hide the keyboard if touch a line
		mainLayout.setOnTouchListener(touchListener);
		alertTypeLayout.setOnTouchListener(touchListener);
		devicesLayout.setOnTouchListener(touchListener);
		daysLayout.setOnTouchListener(touchListener);
		startTimeLayout.setOnTouchListener(touchListener);
		endTimeLayout.setOnTouchListener(touchListener);
	}

	/**
	 * Hides the soft keyboard opened by the title field when a summary row or the background is
	 * touched. Returning false leaves the touch unconsumed, so the row's click listener still
	 * opens its dialog.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			if (v != null && titleEdit != null)
			{
				if (v == mainLayout || v == alertTypeLayout || v == devicesLayout || v == daysLayout || v == startTimeLayout
						|| v == endTimeLayout)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
				}
			}

			return false;
		}
	};

	/**
	 * The row click listeners route through showSelectionDialog by code: 1 alert type, 2 devices,
	 * 3 days, 4 time, with the time field named "startTime" or "endTime".
	 */
	private View.OnClickListener alertTypeClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showSelectionDialog(1, null, context.getString(R.string.select_alert_type));
		}
	};
	private View.OnClickListener devicesClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showSelectionDialog(2, null, context.getString(R.string.select_devices));
		}
	};
	private View.OnClickListener daysClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showSelectionDialog(3, null, context.getString(R.string.select_days));
		}
	};
	private View.OnClickListener startTimeClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			showSelectionDialog(4, "startTime", context.getString(R.string.select_time));
		}
	};
	private View.OnClickListener endTimeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showSelectionDialog(4, "endTime", context.getString(R.string.select_time));
		}
	};
	/**
	 * Stores the tag of the checked alert-type button in typeCode as soon as it is checked, so the
	 * choice sticks even if the dialog is dismissed without OK; the -1 id sent when a group is
	 * cleared is skipped.
	 */
	private RadioGroup.OnCheckedChangeListener alertTypeCheckListener = new RadioGroup.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (checkedId != -1)
			{
				RadioButton selected = (RadioButton) group.findViewById(checkedId);

				if (selected != null)
				{
					typeCode = selected.getTag().toString();
				}
			}
		}
	};
	/**
	 * Adds the checkbox's device id when checked and removes it when unchecked. The dialog
	 * pre-checks selected rows before attaching this listener, so existing ids are not added a
	 * second time.
	 */
	private CompoundButton.OnCheckedChangeListener deviceCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView.isChecked())
			{
				selectedDevices.add(buttonView.getTag().toString());
			}
			else
			{
				if (selectedDevices.contains(buttonView.getTag().toString()))
				{
					selectedDevices.remove(buttonView.getTag().toString());
				}

			}

		}
	};
	/**
	 * Same add-or-remove bookkeeping as the device listener, keyed by the day code stored in the
	 * checkbox tag.
	 */
	private CompoundButton.OnCheckedChangeListener dayCheckListener = new CompoundButton.OnCheckedChangeListener()
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (buttonView.isChecked())
			{
				selectedDays.add(buttonView.getTag().toString());
			}
			else
			{
				if (selectedDays.contains(buttonView.getTag().toString()))
				{
					selectedDays.remove(buttonView.getTag().toString());
				}
			}

		}
	};

	/**
	 * Copies the chosen place label into placeName and the title field and puts the cursor at the
	 * end; the null check skips ids with no matching button, such as after clearCheck.
	 */
	RadioGroup.OnCheckedChangeListener placeChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			RadioButton selected = (RadioButton) group.findViewById(checkedId);

			if (selected != null && selected.isChecked())
			{
				placeName = selected.getText().toString();

				titleEdit.setText(placeName);
				titleEdit.setSelection(titleEdit.getText().length());
			}
		}
	};

	/**
	 * Keeps the place radios in step with the typed title. A title equal to a place label,
	 * ignoring case, checks that radio, and anything else clears the group. When
	 * placeChangeListener writes a label, this finds the radio already checked and returns without
	 * setting it again.
	 */
	TextWatcher titleWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			for (String currName : placeNames)
			{
				if (currName.equalsIgnoreCase(s.toString()))
				{
					RadioButton currChild;
					for (int i = 0; i < placeCount; i++)
					{
						currChild = (RadioButton) placesGroup.getChildAt(i);

						if (currChild != null && currChild.getText().toString().equalsIgnoreCase(currName))
						{
							if (!currChild.isChecked())
							{
								currChild.setChecked(true);
							}

							return;
						}
					}

				}
			}

			// Reached only when no place label matched; clearing unchecks all radios but leaves
			// placeName unchanged.
			placesGroup.clearCheck();
		}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		// Opens the analytics session that onStop closes, then logs the screen opening.
		AnalyticsTracker.startSession(this);
		AnalyticsTracker.logEvent("open", "alertDetails_actSelf");

	}

	/**
	 * Every stop, including the one that follows finishWithResult, starts a new thread that
	 * commits the alert repository off the main thread.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticsTracker.endSession();

		Thread syncAlertThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// Attaches a message queue to this new thread before commit runs; loop() is not
				// called in this run method.
				Looper.prepare();

				AlertRepository.getInstance(AddAlertInfo.context).commit();

			}
		});

		syncAlertThread.setName(this.getClass().getName() + "-SyncAlerts");
		syncAlertThread.start();
	}

	/**
	 * Builds a scrollable list with one row per entry of the days array. The days_values array at
	 * the same index supplies the code stored in the checkbox tag and in selectedDays, so both
	 * arrays must be in the same order and the values array at least as long.
	 */
	private void showDaysDialog(String title)
	{
		final AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(AddAlertInfo.context).create();
		alertDialog.setTitle(title);
		ScrollView scrollView = new ScrollView(AddAlertInfo.context);
		scrollView.setFadingEdgeLength(0);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

		final LinearLayout parentLayout = new LinearLayout(AddAlertInfo.context);
		LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setLayoutParams(rlParams);
		parentLayout.setPadding(0, 0, 5, 0);
		scrollView.setLayoutParams(rlParams);

		String[] days = getResources().getStringArray(R.array.days);
		String[] daysValues = getResources().getStringArray(R.array.days_values);

		RelativeLayout.LayoutParams dayLayoutParams;
		RelativeLayout dayLayout;
		TextView dayTextView;
		CheckBox dayCheckBox;

		int i = 0;
		for (String day : days)
		{
			// Pre-check from the current selection before the listener is attached, so opening the
			// dialog does not append duplicates.
			boolean isSel = selectedDays.contains(daysValues[i]);

			dayLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(70,
					AddAlertInfo.context));
			dayLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.days_line, null);
			dayLayout.setLayoutParams(dayLayoutParams);

			dayTextView = (TextView) dayLayout.findViewById(R.id.tvDay);
			dayCheckBox = (CheckBox) dayLayout.findViewById(R.id.cbDay);

			dayTextView.setText(day);
			dayCheckBox.setTag(daysValues[i]);

			if (isSel)
			{
				dayCheckBox.setChecked(true);
			}

			dayCheckBox.setOnCheckedChangeListener(this.dayCheckListener);

			parentLayout.addView(dayLayout);

			i++;
		}

		scrollView.addView(parentLayout);
		alertDialog.setView(scrollView, 0, 0, 0, 0);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AddAlertInfo.context.getString(R.string.ok),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						updateDaysSummary();
					}
				});

		// Checking an already checked box fires no listener, so select all only appends the days
		// that were unchecked, then refreshes the summary.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AddAlertInfo.context.getString(R.string.select_all),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int count = parentLayout.getChildCount();

						RelativeLayout currLayout;
						CheckBox currCheckBox;
						for (int i = 0; i < count; i++)
						{
							currLayout = (RelativeLayout) parentLayout.getChildAt(i);

							currCheckBox = (CheckBox) currLayout.findViewById(R.id.cbDay);

							currCheckBox.setChecked(true);
						}

						updateDaysSummary();
					}
				});

		alertDialog.show();
	}

	/**
	 * Rebuilds deviceMap from devices, then joins the names of selected devices in map iteration
	 * order. A counter compared with selectedDevices.size() picks the separator: with two selected
	 * devices A and B the text is "A, B.".
	 */
	final void updateDevicesSummary()
	{
		String summary = AddAlertInfo.context.getResources().getString(R.string.no_device_selected);
		if (deviceMap == null)
			deviceMap = new HashMap<String, Device>();

		// With no device list or an empty one the method returns before setText, so the row keeps
		// whatever text it already shows.
		if (devices == null)
			return;

		if (devices.size() == 0)
			return;

		deviceMap.clear();
		for (Device d : devices){
			deviceMap.put(d.getDeviceId(), d);
		}

		if (selectedDevices.size() > 0)
		{
			Device currentDevice;
			int i = 1;
			summary = "";

			for (Entry<String, Device> entry : deviceMap.entrySet())
			{
				currentDevice = entry.getValue();
				if (selectedDevices.contains(currentDevice.getDeviceId()))
				{
					summary = summary + currentDevice.getName();
					if (i == selectedDevices.size())
					{
						summary = summary + ".";
					}
					else
					{
						summary = summary + ", ";
					}
					i++;
				}
			}
		}

		devicesSummary.setText(summary);
	}

	/**
	 * Joins the display names of selectedDays in selection order, ending with a period; for codes
	 * wed then mon the text reads Wednesday, Monday. with the resource names. An empty list shows
	 * the no-days string.
	 */
	private void updateDaysSummary()
	{
		String summary = AddAlertInfo.context.getResources().getString(R.string.no_days_selected);

		if (selectedDays.size() > 0)
		{
			int count = selectedDays.size();
			summary = "";

			for (int i = 1; i <= count; i++)
			{
				summary = summary + getDayName(selectedDays.get(i - 1).toString());
				if (i == selectedDays.size())
				{
					summary = summary + ".";
				}
				else
				{
					summary = summary + ", ";
				}
			}
		}

		daysSummary.setText(summary);
	}

	/**
	 * Any value other than "endTime" updates the start row.
	 */
	final void updateTimeSummary(String which)
	{
		if (which.equals("endTime"))
		{
			endTimeSummary.setText(endTime);
		}
		else
		{
			startTimeSummary.setText(startTime);
		}
	}

	/**
	 * Maps a day code to its localized name; any code outside sun through fri, including an
	 * unknown one, yields the Saturday string.
	 */
	private static String getDayName(String value)
	{
		String name;
		if (value.equals("sun"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.sunday);
		}
		else if (value.equals("mon"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.monday);
		}
		else if (value.equals("tue"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.tuesday);
		}
		else if (value.equals("wed"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.wednesday);
		}
		else if (value.equals("thu"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.thusday);
		}
		else if (value.equals("fri"))
		{
			name = AddAlertInfo.context.getResources().getString(R.string.friday);
		}
		else
		{
			name = AddAlertInfo.context.getResources().getString(R.string.saturday);
		}
		return name;
	}

	/**
	 * Compares typeCode ignoring case; null shows the no-type string, and any value other than
	 * getAway or getClose falls to the combined label. The chosen text is shown in upper case.
	 */
	final void updateTypeSummary()
	{
		String summary = AddAlertInfo.context.getResources().getString(R.string.no_type_selected);
		String lookupKey = typeCode;
		if (lookupKey != null)
		{
			if (lookupKey.equalsIgnoreCase("getAway"))
			{
				summary = AddAlertInfo.context.getResources().getString(R.string.get_away);
			}
			else if (lookupKey.equalsIgnoreCase("getClose"))
			{
				summary = AddAlertInfo.context.getResources().getString(R.string.get_close);
			}
			else
			{
				summary = AddAlertInfo.context.getResources().getString(R.string.get_close_away);
			}
		}

		alertTypeSummary.setText(summary.toUpperCase());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A null item is reported as handled without further action.
		if (item == null)
			return true;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// The toolbar home button closes the screen the same way as back, always returning
				// RESULT_OK with the current fields.
				finishWithResult();
				break;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}

		}

		return true;
	}

	/**
	 * Back is only marked for tracking on its first press; holding the key produces repeats that
	 * fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Finishes on the release of a tracked, uncancelled back press, which keeps the default
		// back handling from closing the screen without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled())
		{
			finishWithResult();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	private void finishWithResult()
	{
		setResult(Activity.RESULT_OK, buildResultIntent());
		finish();
	}

	/**
	 * Packs every editable field under the same keys onCreate reads, so feeding this Intent's
	 * extras back into a new AddAlertInfo restores the same state. The title comes from the text
	 * field, not from the title field.
	 */
	private Intent buildResultIntent()
	{
		Intent intent = new Intent();

		intent.putExtra("title", titleEdit.getText().toString());
		intent.putExtra("placeName", placeName);
		intent.putExtra("typeCode", typeCode);
		intent.putExtra("devices", selectedDevices);
		intent.putExtra("days", selectedDays);
		intent.putExtra("startTime", startTime);
		intent.putExtra("endTime", endTime);
		intent.putExtra("radius", radius);

		return intent;
	}

	/**
	 * Opens the editor dialog for the given row code; time is used only by code 4 and must then be
	 * "startTime" or "endTime".
	 */
	private void showSelectionDialog(int which, String time, String title)
	{
		switch (which)
		{
			case 1:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);

				View v = getLayoutInflater().inflate(R.layout.dialog_alert_type, null, false);
				builder.setView(v);

				String[] alertTypesEntries = getResources().getStringArray(R.array.alert_types_proximity);
				String[] alertTypesValues = getResources().getStringArray(R.array.alert_types_proximity_values);

				// The layout has exactly three type buttons, so the alert_types_proximity array
				// may hold at most three entries, and the values array at least as many.
				RadioButton[] radioButtons = new RadioButton[3];
				radioButtons[0] = (RadioButton) v.findViewById(R.id.rb0);
				radioButtons[1] = (RadioButton) v.findViewById(R.id.rb1);
				radioButtons[2] = (RadioButton) v.findViewById(R.id.rb2);
				int i = 0;
				for (String type : alertTypesEntries)
				{
					radioButtons[i].setText(type);
					radioButtons[i].setTextColor(ContextCompat.getColor(AddAlertInfo.context, R.color.light_grey));
					radioButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					radioButtons[i].setTag(alertTypesValues[i]);
					// Pre-checks the button whose tag matches typeCode before the group listener
					// is set below, so building the dialog does not change typeCode.
					if (typeCode != null)
					{
						if (typeCode.equalsIgnoreCase(radioButtons[i].getTag().toString()))
						{
							radioButtons[i].setChecked(true);
						}
					}

					i++;
				}

				RadioGroup rg = (RadioGroup) v.findViewById(R.id.rgAlertTypes);
				rg.setOnCheckedChangeListener(this.alertTypeCheckListener);

				// typeCode already changed when a button was checked; OK only redraws the summary.
				builder.setPositiveButton(AddAlertInfo.context.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						updateTypeSummary();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			}
			case 2:
			{
				final AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(AddAlertInfo.context).create();
				alertDialog.setTitle(title);

				if (deviceMap == null)
					deviceMap = new HashMap<String, Device>();

				// With no devices the method returns before the created dialog is shown, so
				// tapping the row does nothing.
				if (devices == null)
					return;

				if (devices.size() == 0)
					return;

				deviceMap.clear();
				for (Device d : devices){
					deviceMap.put(d.getDeviceId(), d);
				}

				ScrollView scrollView = new ScrollView(AddAlertInfo.context);
				scrollView.setFadingEdgeLength(0);
				scrollView.setScrollbarFadingEnabled(false);
				scrollView.setVerticalScrollBarEnabled(true);
				scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

				final LinearLayout parentLayout = new LinearLayout(AddAlertInfo.context);
				LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				parentLayout.setOrientation(LinearLayout.VERTICAL);
				parentLayout.setLayoutParams(rlParams);
				parentLayout.setPadding(0, 0, 5, 0);
				scrollView.setLayoutParams(rlParams);
				// One row per map entry, each with the device avatar, its name and a checkbox
				// tagged with the device id.
				for (Entry<String, Device> entry : deviceMap.entrySet())
				{
					boolean isSel = selectedDevices.contains(entry.getValue().getDeviceId());

					DeviceAvatar currentDevice = (DeviceAvatar) getLayoutInflater()
							.inflate(R.layout.device_avatar, null);

					RelativeLayout deviceLayout;
					LinearLayout llDA;
					TextView tvDName;
					CheckBox cb;

					RelativeLayout.LayoutParams deviceLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(85, AddAlertInfo.context));
					deviceLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.devices_line, null);
					deviceLayout.setLayoutParams(deviceLayoutParams);

					llDA = (LinearLayout) deviceLayout.findViewById(R.id.llDeviceAvatar);
					tvDName = (TextView) deviceLayout.findViewById(R.id.tvName);
					cb = (CheckBox) deviceLayout.findViewById(R.id.cbDevice);

					currentDevice.bind(entry.getValue(), 5);
					currentDevice.hideName();

					llDA.addView(currentDevice);

					tvDName.setText(entry.getValue().getName());
					cb.setTag(entry.getValue().getDeviceId());

					if (isSel)
					{
						cb.setChecked(true);
					}

					// Attached after the pre-check for the same reason as in the days dialog.
					cb.setOnCheckedChangeListener(this.deviceCheckListener);

					parentLayout.addView(deviceLayout);
				}

				scrollView.addView(parentLayout);

				alertDialog.setView(scrollView, 0, 0, 0, 0);

				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AddAlertInfo.context.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						updateDevicesSummary();
					}
				});

				// Checks every row's box; only rows that were unchecked add their id through
				// deviceCheckListener.
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, AddAlertInfo.context.getString(R.string.select_all), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int count = parentLayout.getChildCount();

						View currLayout;
						CheckBox currCheckBox;
						for (int i = 0; i < count; i++)
						{
							currLayout = parentLayout.getChildAt(i);

							currCheckBox = (CheckBox) currLayout.findViewById(R.id.cbDevice);

							currCheckBox.setChecked(true);
						}

						updateDevicesSummary();
					}
				});

				alertDialog.show();

				break;
			}
			case 3:
			{
				showDaysDialog(title);

				break;
			}
			case 4:
			{
				// Shows a 24-hour time picker seeded from the chosen row's summary text and writes
				// the picked time back in the HHhMM form.
				final AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(AddAlertInfo.context).create();
				alertDialog.setTitle(title);

				final TimePicker picker = new TimePicker(AddAlertInfo.context);
				picker.setIs24HourView(true);

				String summary;

				if (time.equals("startTime"))
				{
					summary = (String) startTimeSummary.getText();
				}
				else
				{
					summary = (String) endTimeSummary.getText();
				}

				// The text splits on "h", so "07h30" becomes hour 7 and minute 30; an empty text
				// leaves the picker's own default time.
				if (summary != null && !summary.equals(""))
				{
					String[] parsedSummary = summary.split("h");

					int h = Integer.parseInt(parsedSummary[0]);
					int m = Integer.parseInt(parsedSummary[1]);

					picker.setCurrentHour(h);
					picker.setCurrentMinute(m);
				}

				alertDialog.setView(picker, 10, 10, 10, 10);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AddAlertInfo.context.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Zero padding restores the HHhMM form: hour 7 and minute 5 become
						// "07h05", which the next opening of this dialog can parse again.
						String h = String.format("%02d", picker.getCurrentHour());
						String m = String.format("%02d", picker.getCurrentMinute());

						if (time.equals("startTime"))
						{
							startTime = h + "h" + m;
						}
						else
						{
							endTime = h + "h" + m;
						}

						updateTimeSummary(time);
					}
				});

				alertDialog.show();

				break;
			}
		}
	}

}
