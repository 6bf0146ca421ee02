/*
 * Shows a form for creating or editing one agenda entry; a null event field means a new entry.
 * onCreateView decides whether the user may edit and builds five repeat editors. It puts each
 * editor's view in its own panel and shows only the panel that matches the two repeat spinners. A
 * device strip toggles participants in selectedDeviceIds. saveAgenda builds a fresh GroupFilter
 * from the form, lets the editor that matches the spinners fill in its schedule fields, then
 * reschedules alarms and runs the sync task on a background thread. Deleting goes through
 * DeleteClickListener and DeleteConfirmListener, which read context and event from this fragment.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.task.TaskFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.DeviceSlotAdapter;
import com.fenrinia.gpstracking.adapters.items.MenuItem2;
import com.fenrinia.gpstracking.agenda.AgendaCallback;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.agenda.AgendaOnceEditor;
import com.fenrinia.gpstracking.agenda.AgendaSync;
import com.fenrinia.gpstracking.agenda.EveryDayAgendaForm;
import com.fenrinia.gpstracking.agenda.EveryMonthAgendaView;
import com.fenrinia.gpstracking.agenda.EveryWeekAgendaView;
import com.fenrinia.gpstracking.agenda.EveryYearAgendaView;
import com.fenrinia.gpstracking.app.ScreenNames;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

public class EditAgendaFragment extends ZmFragment implements View.OnFocusChangeListener {

	// MEMBER VARIABLES
	private ToolbarManager menuFactory;
	/**
	 * Set from getActivity() in onCreateView. It is package-visible so the delete listeners can
	 * build dialogs and repositories with it.
	 */
	Context context;
	private ZmApplication app;
	/**
	 * The id written into every saved GroupFilter: the event's id when editing, 0 for a new entry.
	 */
	private Long eventId;
	/**
	 * The entry being edited, or null for a new one. It decides edit rights, the starting form
	 * values and whether a save sends a create or only stores an edit.
	 */
	GroupFilter event;

	private EditText nameEditText;
	private LinearLayout onceOption;
	private LinearLayout everyDayOption;
	private LinearLayout everyWeekOption;
	private LinearLayout everyMonthOption;
	private LinearLayout everyYearOption;

	private RecyclerView devicesRecyclerView;
	private DeviceSlotAdapter devicesAdapter;
	/**
	 * The participants. When editing, this is replaced by the event's list; for a new entry it is
	 * seeded with the current device. Duplicates are dropped only at save time.
	 */
	private List<String> selectedDeviceIds = new ArrayList<String>();

	private Spinner repeatSpinner;
	private Spinner repeatTypeSpinner;
	private Spinner notificationSpinner;

	private TextView deleteButton;
	/**
	 * Runs parallel to the notification spinner's entries. The value at the selected position is
	 * saved as the notification time.
	 */
	private int[] notificationTypeValues;
	/**
	 * canEdit is true for a new entry, for the entry's owner, and for admin or parent users. It
	 * gates saving, deleting, device toggles and each editor's editable flag.
	 */
	private boolean canEdit, isAdminUser;


	/**
	 * One editor per repeat mode. All five are rebuilt with each view, and saveAgenda picks one by
	 * the spinner positions.
	 */
	private AgendaCallback onceStrategy;
	private AgendaCallback dailyStrategy;
	private AgendaCallback weeklyStrategy;
	private AgendaCallback monthlyStrategy;
	private AgendaCallback yearlyStrategy;

	@Override
	public String getScreenName() {
		// Looks up this class's full name in the ScreenNames map.
		return ScreenNames.screenNames.get(EditAgendaFragment.class
				.getName());
	}
	
	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_agenda, container,
				false);

	    // validate user type admin
		isAdminUser = false;
		// A device whose deviceUserType setting is admin or parent may edit any entry; the check
		// ignores case.
		Device currentDevice = DeviceManager.getInstance(context).getDevice();
		if((currentDevice.getCfgProperty("deviceUserType").equalsIgnoreCase("admin")) ||
				currentDevice.getCfgProperty("deviceUserType").equalsIgnoreCase("parent"))
		{
			isAdminUser = true;
		}

		canEdit = false;
		// With no event anyone may edit. Otherwise the owner id, turned into a string, must equal
		// this device's id, or the user must be admin; for example, owner 42 and device id "42"
		// gives canEdit true.
		if (event == null || (event != null && (event.getOwnerId() + "").equals(currentDevice.getDeviceId()) || isAdminUser))
		{
			canEdit = true;
		}

		context = getActivity();
		app = (ZmApplication) getActivity().getApplication();

		onceStrategy = new AgendaOnceEditor(context);
		dailyStrategy = new EveryDayAgendaForm(context);
		weeklyStrategy = new EveryWeekAgendaView(context);
		monthlyStrategy = new EveryMonthAgendaView(context);
		yearlyStrategy = new EveryYearAgendaView(context);

		((AgendaEditorBase)onceStrategy).editable = canEdit;
		((AgendaEditorBase)dailyStrategy).editable = canEdit;
		((AgendaEditorBase)weeklyStrategy).editable = canEdit;
		((AgendaEditorBase)monthlyStrategy).editable = canEdit;
		((AgendaEditorBase)yearlyStrategy).editable = canEdit;

		onceStrategy.onDismiss();
		dailyStrategy.onDismiss();
		weeklyStrategy.onDismiss();
		monthlyStrategy.onDismiss();
		yearlyStrategy.onDismiss();

		/* Fill Spinners Content */
		ArrayAdapter<CharSequence> listRepeatSpiner = ArrayAdapter
				.createFromResource(context, R.array.agenda_repeat_array,
						android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> listRepeatTypeSpiner = ArrayAdapter
				.createFromResource(context, R.array.agenda_repeat_type_array,
						android.R.layout.simple_spinner_item);

		listRepeatSpiner.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		listRepeatTypeSpiner.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);

		// DELETE BUTTON
		deleteButton = (TextView) view.findViewById(R.id.btnDelete);
		// The listener keeps this fragment so its dialog can later read context and event.
		deleteButton.setOnClickListener(new DeleteClickListener(this));

		repeatSpinner = (Spinner) view.findViewById(R.id.spRepeat);
		repeatSpinner.setAdapter(listRepeatSpiner);

		repeatTypeSpinner = (Spinner) view.findViewById(R.id.spRepeatType);
		repeatTypeSpinner.setAdapter(listRepeatTypeSpiner);

		// REPEAT SELECTED LISTENERS
		repeatSpinner.setOnItemSelectedListener(repeatSelectedListener);
		// Both listeners share the selectionCount skip, so the callbacks caused by setting
		// adapters and selections here do not redo the panel visibility chosen below.
		repeatTypeSpinner.setOnItemSelectedListener(repeatTypeSelectedListener);

		nameEditText = (EditText) view.findViewById(R.id.etNameAgenda);
		onceOption = (LinearLayout) view.findViewById(R.id.llOnceOption);
		everyDayOption = (LinearLayout) view.findViewById(R.id.llEveryDayOption);
		everyWeekOption = (LinearLayout) view.findViewById(R.id.llEveryWeekOption);
		everyMonthOption = (LinearLayout) view.findViewById(R.id.llEveryMonthOption);
		everyYearOption = (LinearLayout) view.findViewById(R.id.llEveryYearOption);

		notificationSpinner = (Spinner) view.findViewById(R.id.spNotificationType);
		notificationTypeValues = getResources().getIntArray(R.array.agenda_notification_types_values);

		ArrayAdapter<CharSequence> listNotificationTypeSpinner = ArrayAdapter
				.createFromResource(context, R.array.agenda_notification_types
						,android.R.layout.simple_spinner_item);

		listNotificationTypeSpinner.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		notificationSpinner.setAdapter(listNotificationTypeSpinner);

		if (event != null)
		{
			eventId = event.getId();

			// From here on selectedDeviceIds is the list the event returns.
			selectedDeviceIds = event.getParticipantIds();

			hideAllRepeatOptions();

			// Repeat type 4 is shown as the "once" mode. Types 0 to 3 select repeat-type position
			// 1 and the same position in repeatSpinner; for example, type 2 selects repeatSpinner
			// position 2 and shows only the monthly panel.
			if (event.getRepeatType().intValue() == 4)
			{
				repeatTypeSpinner.setSelection(0);
				// INVISIBLE rather than GONE keeps the repeat spinner's space in the layout.
				repeatSpinner.setVisibility(View.INVISIBLE);
				onceOption.setVisibility(View.VISIBLE);
			}
			else
			{
				repeatTypeSpinner.setSelection(1);
				if (event.getRepeatType().intValue() == 0)
				{
					repeatSpinner.setSelection(0);
					showRepeatOption(0);
				}
				else if (event.getRepeatType().intValue() == 1)
				{
					repeatSpinner.setSelection(1);
					showRepeatOption(1);
				}
				else if (event.getRepeatType().intValue() == 2)
				{
					repeatSpinner.setSelection(2);
					showRepeatOption(2);
				}
				else if (event.getRepeatType().intValue() == 3)
				{
					repeatSpinner.setSelection(3);
					showRepeatOption(3);
				}
			}
		}
		else
		{
			// A new entry starts in "once" mode with the repeat spinner hidden.
			eventId = 0L;
			hideAllRepeatOptions();
			onceOption.setVisibility(View.VISIBLE);
			repeatSpinner.setVisibility(View.INVISIBLE);
		}

		// DEVICES
		if(devicesAdapter == null)
		{

			if(event == null)
			{
				DeviceManager dm = DeviceManager.getInstance(context);
				Device d = dm.getDevice();
				selectedDeviceIds.add(d.getDeviceId());
			}

			devicesAdapter = new DeviceSlotAdapter((Activity) context,deviceClickListener, false);

			// Index 0 of getScreenSize is used as the width for sizing each device slot.
			int width = AppUtils.getScreenSize(context)[0];
			devicesAdapter.setItemWidth(width);
			devicesAdapter.disableEmptySlots();

			devicesAdapter.setIconSize(48);
			devicesAdapter.setItemBackgroundRes(R.drawable.bg_white_circle);

			devicesAdapter.loadDevices();

		}else{
			devicesAdapter.refresh();
		}

		// Each new view gets its list set up; the adapter is kept across views.
		devicesRecyclerView = (RecyclerView) view.findViewById(R.id.devicesRecyclerView);
		devicesRecyclerView.setAdapter(devicesAdapter);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		devicesRecyclerView.setLayoutManager(mLayoutManager);

		// Marks the selected participants in the strip.
		devicesAdapter.setActiveMembers((ArrayList<String>) selectedDeviceIds);

		nameEditText.setOnFocusChangeListener(this);
		// Returning false lets the touch still reach the field. A read-only user only gets a
		// warning toast here; the field is disabled further down for existing entries.
		nameEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!canEdit)
				{
					Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		// The editors' views go into their panels on each view creation, matching the editors
		// rebuilt above.
		onceOption.addView(onceStrategy.getView());
		everyDayOption.addView(dailyStrategy.getView());
		everyWeekOption.addView(weeklyStrategy.getView());
		everyMonthOption.addView(monthlyStrategy.getView());
		everyYearOption.addView(yearlyStrategy.getView());

		// New and existing entries take different setup calls on every editor. For an existing
		// entry, each editor gets onItemDeleted and then onItemSelected with the event, whichever
		// repeat mode is active.
		if (event == null) {
			onceStrategy.getMonthNames();
			dailyStrategy.getMonthNames();
			weeklyStrategy.getMonthNames();
			monthlyStrategy.getMonthNames();
			yearlyStrategy.getMonthNames();
		} else {

			nameEditText.setText(event.getTitle());

			// The stored notification type is used as the spinner position, and null means
			// position 0. saveAgenda writes the position back as the type, so the two stay in
			// step.
			notificationSpinner.setSelection((event.getNotificationType() == null ? 0 : event.getNotificationType().intValue()));

			if (!canEdit){
				nameEditText.setEnabled(false);
				notificationSpinner.setEnabled(false);
			}

			onceStrategy.onItemDeleted(event);
			onceStrategy.onItemSelected(event);

			dailyStrategy.onItemDeleted(event);
			dailyStrategy.onItemSelected(event);

			weeklyStrategy.onItemDeleted(event);
			weeklyStrategy.onItemSelected(event);

			monthlyStrategy.onItemDeleted(event);
			monthlyStrategy.onItemSelected(event);

			yearlyStrategy.onItemDeleted(event);
			yearlyStrategy.onItemSelected(event);
		}

		// Deleting needs an existing entry and edit rights.
		if (!canEdit || event == null){
			deleteButton.setVisibility(View.GONE);
		}

		// Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
		// fragment.
		setHasOptionsMenu(true);


		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// A null item is treated as handled.
		if (item == null)
			return true;

		switch (item.getItemId()) {
			case R.id.action_agenda_save:
				saveAgenda();
				return true;
			case android.R.id.home:
				// Going up saves only when the user may edit and the name is not blank, so leaving
				// a blank or read-only form does not open the name-required dialog. True is
				// returned either way.
				if (canEdit && !nameEditText.getText().toString().trim().equals("")) {
					saveAgenda();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {

		inflater.inflate(R.menu.addagenda_menu, menu);

		// Read-only users get no save action.
		if(!canEdit)
		{
			menu.findItem(R.id.action_agenda_save).setVisible(false);
		}

		if (this.menuFactory != null)
			this.menuFactory.setupMenu(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}


	private void saveAgenda() {

		// A blank or whitespace-only name stops the save and shows a dialog instead.
		if (nameEditText.getText().toString().trim().equals("")) {
			showNameRequiredDialog();
			return;
		}

		// A fresh GroupFilter is built on every save. An edit keeps this.event's key, so the save
		// replaces the entry instead of adding one.
		GroupFilter event = new GroupFilter();
		event.setId(eventId);
		if (this.event != null)
		{
			event.setEventKey(this.event.getEventKey());
		}

		List<String> deviceIds = new ArrayList<String>();

		// Drops repeated ids and keeps first-seen order; for example, [a, b, a] becomes [a, b].
		for(String deviceId : selectedDeviceIds)
		{
			if(!deviceIds.contains(deviceId))
			{
				deviceIds.add(deviceId);
			}
		}

		event.setParticipantIds(deviceIds);

		event.setAppointmentName(nameEditText.getText().toString());
		// The spinner position indexes notificationTypeValues for the time and is itself saved as
		// the type, so the array needs one value for each spinner entry.
		event.setNotificationTime(notificationTypeValues[notificationSpinner.getSelectedItemPosition()]);
		event.setNotificationType(notificationSpinner.getSelectedItemPosition());

		// Repeat-type position 0 picks the once editor. Position 1 picks by repeatSpinner, from 0
		// for daily to 3 for yearly. Any other position leaves activeStrategy null.
		AgendaCallback activeStrategy = null;
		if (repeatTypeSpinner.getSelectedItemPosition() == 0) { // TYPE == ONCE
			activeStrategy = onceStrategy;
		} else if (repeatTypeSpinner.getSelectedItemPosition() == 1) { // TYPE != ONCE
			switch (repeatSpinner.getSelectedItemPosition()) {
			case 0:
				activeStrategy = dailyStrategy;
				break;
			case 1:
				activeStrategy = weeklyStrategy;
				break;
			case 2:
				activeStrategy = monthlyStrategy;
				break;
			case 3:
				activeStrategy = yearlyStrategy;
				break;
			}
		}

		// With no editor, or a range the editor rejects, this method returns without saving.
		// Otherwise fillDefaultField writes the schedule into the new GroupFilter.
		if (activeStrategy != null && activeStrategy.isRangeValid()) {
			activeStrategy.fillDefaultField(event);
			Toast.makeText(context, getString(R.string.agenda_saved_event),
						Toast.LENGTH_LONG).show();

			// Only a new entry is sent with sendCreateAgenda. An edit is stored as edited, and the
			// sync task below sends it.
			if(this.event == null)
			   {
					EventReporter.sendEvent(this.context, "agenda", "calendarEventEdit", "tap","save");
					AgendaSync.sendCreateAgenda(context, event);
				}
				else
				{
					EventReporter.sendEvent(this.context, "agenda", "calendarEventEdit", "tap", "edit");
				}
				// Alarms are rescheduled and the sync task runs for both new and edited entries.
				AgendaEditorBase.scheduleAllAlarms();

				// The sync task runs on a plain background thread, not on the UI thread.
				new Thread()
				{
					public void run()
					{
						TaskFactory.create(context).execute();
					}
				}.start();
		}
	}

	private void showNameRequiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(
				R.string.agenda_field_required));
		builder.setMessage(
				context.getResources()
						.getString(R.string.agenda_appointment_empty))
				.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	private void hideAllRepeatOptions() {

		// Null entries are skipped.
		LinearLayout[] options = { onceOption, everyDayOption, everyWeekOption,
				everyMonthOption, everyYearOption };

		for (final LinearLayout option : options) {
			if (option != null) {
				option.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only turns a panel on, so callers hide all panels first. Positions outside 0 to 3 show
	 * nothing.
	 */
	private void showRepeatOption(int spinnerOption) {

		switch (spinnerOption) {
		case 0:
			everyDayOption.setVisibility(View.VISIBLE);
			break;
		case 1:
			everyWeekOption.setVisibility(View.VISIBLE);
			break;
		case 2:
			everyMonthOption.setVisibility(View.VISIBLE);
			break;
		case 3:
			everyYearOption.setVisibility(View.VISIBLE);
			break;
		}

	}

	// The first selection events fired while the spinners are set up are ignored
	private int initialSkipCount = 2;
	/**
	 * Shared by both spinner listeners and only ever counted up, so two callbacks in total are
	 * skipped per fragment instance, from either spinner.
	 */
	private int selectionCount = 0;

	AdapterView.OnItemSelectedListener repeatSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			if (selectionCount < initialSkipCount) {
				selectionCount++;
				return;
			}
			// Hiding first and then showing leaves only the matching panel visible.
			hideAllRepeatOptions();
			showRepeatOption(position);
		}
	};

	AdapterView.OnItemSelectedListener repeatTypeSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

			if (selectionCount < initialSkipCount) {
				selectionCount++;
				return;
			}

			hideAllRepeatOptions();

			// Position 0 shows the once panel and hides the repeat spinner. Position 1 brings back
			// the panel for the repeat spinner's current choice.
			if (position == 0)
			{
				onceOption.setVisibility(View.VISIBLE);
				repeatSpinner.setVisibility(View.INVISIBLE);
			}
			else if(position == 1)
			{
				showRepeatOption(repeatSpinner.getSelectedItemPosition());
				repeatSpinner.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Toggles a device in selectedDeviceIds when its slot is tapped; the tapped view's tag must be
	 * a MenuItem2.
	 */
	public View.OnClickListener deviceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if(!canEdit)
			{
				Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
			}
			else
			{
		 	    MenuItem2 menu = (MenuItem2) view.getTag();
				Device device = menu.getDevice();
				String devId = device.getDeviceId();

				// Slots with no device id are ignored.
				if(devId == null)
					return;

				if(selectedDeviceIds.contains(devId))
				{
					selectedDeviceIds.remove(devId);
				}
				else
				{
					selectedDeviceIds.add(devId);
				}


				// Removing the last participant is undone by adding the id back, so the list never
				// ends empty. For example, tapping a in [a] gives [] and then [a] again, and the
				// adapter keeps its earlier marks.
				if(selectedDeviceIds.size() > 0)
				{
					if(devicesAdapter!=null){
						devicesAdapter.setActiveMembers((ArrayList<String>) selectedDeviceIds);
					}
				}
				else
				{
					selectedDeviceIds.add(devId);
				}
			}
		}

	};

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (context != null && v != null) {
			// Hides the keyboard when the name field loses focus.
			if (v.getId() == R.id.etNameAgenda && hasFocus == false) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
}
