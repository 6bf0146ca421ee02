/*
 * Hosts the form for creating or editing one agenda entry, with a title, participant devices, a
 * reminder, an optional place and a repeat rule. onCreate looks up the entry from the "eventKey"
 * extra, decides whether the user may edit it, and builds five repeat editors whose views sit in
 * option layouts. Two spinners switch between those layouts. Place taps open the PlacePicker, and
 * the result lands in placeJson, which updateMapPlace draws on a lite-mode map. Saving copies the
 * form into a new GroupFilter, lets the editor for the chosen repeat mode fill the rest, and hands
 * the result to the message sink.
 */
package com.fenrinia.gpstracking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.messages.MessageSinkFactory;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.util.Logger;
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
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;
import com.fenrinia.gpstracking.ui.factory.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFocusChangeListener only for the name field, so the soft keyboard closes when that
 * field loses focus.
 */
public class NewAppointmentActivity extends ZmActivity implements OnFocusChangeListener {

    /**
     * One editor per repeat mode. saveAgenda picks exactly one of them from the two spinners to
     * fill the saved entry, and the other four are ignored for that save.
     */
    private AgendaCallback onceHandler;
    private AgendaCallback everyDayHandler;
    private AgendaCallback weekHandler;
    private AgendaCallback monthHandler;
    private AgendaCallback yearHandler;

    /**
     * Positions 0 to 3 mean day, week, month and year, matching showRepeatLayout and the switch in
     * saveAgenda. It only matters when repeatTypeSpinner is at position 1.
     */
    private Spinner repeatSpinner;
    /**
     * Position 0 means a one-time entry and position 1 means a repeating one. Position 0 hides
     * repeatSpinner with INVISIBLE, so it keeps its space in the layout.
     */
    private Spinner repeatTypeSpinner;
    private EditText nameEditText;
    private TextView placeNameView;
    private TextView placeAddressView;
    private FrameLayout placeMapContainer;
    private ImageView placeIcon;
    private ImageView frequencyIcon;
    private ImageView notificationIcon;
    private ImageView removePlaceIcon;

    private TextView deleteButton;

    private GoogleMap googleMap;
    private MapFragment mapFragment;

    /**
     * Containers for the five editor views. The code hides all of them with hideOptionLayouts
     * before showing one, so at most one is visible after each switch.
     */
    private LinearLayout onceOptionLayout;
    private LinearLayout everyDayOptionLayout;
    private LinearLayout everyWeekOptionLayout;
    private LinearLayout everyMonthOptionLayout;
    private LinearLayout everyYearOptionLayout;

    /**
     * True for user types "admin" and "parent". It makes an entry editable regardless of its
     * owning device, except for "familyPermission" entries.
     */
    private boolean isPrivileged;

    private Spinner notificationSpinner;
    /**
     * Runs parallel to the entries of notificationSpinner. The selected position indexes into it
     * to get the stored notification time.
     */
    private int[] notificationValues;

    /**
     * Only ever set to 0, for a new entry, in restoreRepeatSelection.
     */
    private Long agendaId;
    /**
     * The entry being edited, or null when a new one is being created. Most branches in this class
     * tell the two modes apart by this null check.
     */
    GroupFilter agendaEvent;
    private String eventKey;

    /**
     * Keys of the devices taking part. deviceClickListener toggles them and the device adapter
     * shows them as active. For a new entry, the current device's key can appear twice here (once
     * from restoreRepeatSelection and once from onCreate); saveAgenda drops duplicates.
     */
    private List<String> memberKeys = new ArrayList<String>();

    private ToolbarManager menuHelper;

    /**
     * Decided once in onCreate. Every listener that changes the form checks it first.
     */
    private boolean editable;

    private RecyclerView devicesRecyclerView;
    private DeviceSlotAdapter devicesAdapter;

    Context context;

    /**
     * Both spinner listeners share one skip counter. The first two selection callbacks, from
     * either spinner, are swallowed, so the layouts set by restoreRepeatSelection are not redrawn
     * by the spinners' initial selection events.
     */
    private int initialSelectionCount = 2;
    private int selectionEventsSkipped = 0;
    private ZmApplication application;
    /**
     * Request code for the PlacePicker, compared again in onActivityResult.
     */
    int placePickerRequestCode = 1;
    /**
     * Holds optional "name" and "address" strings plus "lat" and "lon" numbers. Null means the
     * entry has no place, and the map and remove icon are hidden.
     */
    private JSONObject placeJson = null;

    OnClickListener emptyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };

    AdapterView.OnItemSelectedListener repeatSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Counts toward the shared skip budget of two; once that is spent, every later
            // selection is handled.
            if (selectionEventsSkipped < initialSelectionCount) {
                selectionEventsSkipped++;
                return;
            }

            // Example: choosing position 2 hides all option layouts, then shows only the monthly
            // editor.
            hideOptionLayouts();
            showRepeatLayout(position);
        }
    };
    AdapterView.OnItemSelectedListener repeatTypeSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectionEventsSkipped < initialSelectionCount) {
                selectionEventsSkipped++;
                return;
            }

            hideOptionLayouts();
            // Position 1 shows the layout for the current repeatSpinner choice, so switching back
            // to repeating restores the earlier repeat interval.
            if (position == 0) {
                onceOptionLayout.setVisibility(View.VISIBLE);
                repeatSpinner.setVisibility(View.INVISIBLE);
            } else if (position == 1) {
                showRepeatLayout(repeatSpinner.getSelectedItemPosition());
                repeatSpinner.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Consumes every touch. When editing is allowed, it checks the RadioButton stored in the
     * view's tag (if any); otherwise it shows the warning, and the view itself never sees the
     * event.
     */
    private View.OnTouchListener cantEditTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, android.view.MotionEvent event) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                RadioButton rb = (RadioButton) v.getTag();
                if (rb != null) {
                    rb.setChecked(true);
                }
            }
            return true;
        }
    };

    /**
     * Toggles a device in or out of memberKeys when its slot is tapped, and refuses to leave the
     * list empty.
     */
    public View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Entries marked only-G1 are saved with the single member "g1", so taps are ignored
            // entirely here, without even the read-only toast.
            if (agendaEvent != null && agendaEvent.isOnlyG1()) {
                return;
            }

            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
            } else {
                // Expects each slot view's tag to be the MenuItem2 for that slot. Slots whose
                // device has no key are ignored.
                MenuItem2 sinkRow = (MenuItem2) v.getTag();

                String deviceKey = sinkRow.getDevice().getKey();
                if (deviceKey == null) {
                    return;
                }
                if (memberKeys.contains(deviceKey)) {
                    memberKeys.remove(deviceKey);
                } else {
                    memberKeys.add(deviceKey);
                }
                // Example: with members [A], tapping A removes it, leaving size 0, so A is added
                // back and the adapter is not refreshed. At least one member therefore remains.
                if (memberKeys.size() <= 0) {
                    memberKeys.add(deviceKey);
                    return;
                }
                if (devicesAdapter != null) {
                    devicesAdapter.setActiveMembers((ArrayList<String>) memberKeys);
                }
            }
        }
    };
    /**
     * Opens the PlacePicker when the place name, address or map container is tapped; the choice
     * comes back through onActivityResult.
     */
    View.OnClickListener placeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            // With a place already set, the picker is given a zero-size bounds box at that point,
            // so it opens centred there. If lat or lon is missing, the picker opens with default
            // bounds.
            if (placeJson != null) {
                try {
                    LatLng placeLatLng = new LatLng(placeJson.getDouble("lat"), placeJson.getDouble("lon"));
                    intentBuilder.setLatLngBounds(new LatLngBounds(placeLatLng, placeLatLng));
                } catch (JSONException e) {
                    Logger.warn(NewAppointmentActivity.this.getClass().getName(), "goToPlaceSelectionActivity(): " + e.getMessage());
                }
            }
            // If Play services is missing or needs repair, the stack trace is printed and nothing
            // else happens, so the tap has no visible effect.
            try {
                Intent intent = intentBuilder.build(NewAppointmentActivity.this);
                // Start the intent by requesting a result
                startActivityForResult(intent, placePickerRequestCode);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Same picker flow as placeClickListener, triggered by tapping the place marker.
     */
    public OnMarkerClickListener markerClickListener = new OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return true;
            }

            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            if (placeJson != null) {
                try {
                    LatLng placeLatLng = new LatLng(placeJson.getDouble("lat"), placeJson.getDouble("lon"));
                    intentBuilder.setLatLngBounds(new LatLngBounds(placeLatLng, placeLatLng));
                } catch (JSONException e) {
                    Logger.warn(NewAppointmentActivity.this.getClass().getName(), "goToPlaceSelectionActivity(): " + e.getMessage());
                }
            }
            try {
                Intent intent = intentBuilder.build(NewAppointmentActivity.this);
                // Start the intent by requesting a result
                startActivityForResult(intent, placePickerRequestCode);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            // Returning true consumes the marker click, so the map's default marker behaviour does
            // not run.
            return true;
        }
    };

    /**
     * Same picker flow again, for taps anywhere on the map. updateMapPlace attaches it only once a
     * place exists.
     */
    public OnMapClickListener mapClickListener = new OnMapClickListener() {

        @Override
        public void onMapClick(LatLng point) {
            if (!editable) {
                Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                return;
            }

            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            if (placeJson != null) {
                try {
                    LatLng placeLatLng = new LatLng(placeJson.getDouble("lat"), placeJson.getDouble("lon"));
                    intentBuilder.setLatLngBounds(new LatLngBounds(placeLatLng, placeLatLng));
                } catch (JSONException e) {
                    Logger.warn(NewAppointmentActivity.this.getClass().getName(), "goToPlaceSelectionActivity(): " + e.getMessage());
                }
            }
            try {
                Intent intent = intentBuilder.build(NewAppointmentActivity.this);
                // Start the intent by requesting a result
                startActivityForResult(intent, placePickerRequestCode);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    public final String getScreenName() {
        // Looks up this class's name in the ScreenNames map; a missing key yields null.
        return ScreenNames.screenNames.get(NewAppointmentActivity.class.getName());
    }

    /**
     * hide keyboard on click outside edittext view
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch in the window before normal dispatch, and only acts when an
        // EditText outside the webkit package holds focus and the finger moves or lifts.
        View v = getCurrentFocus();
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // rawX minus the view's screen x gives the touch position inside the view, and adding
            // getLeft moves it into parent coordinates so it can be compared with left and right.
            // Example: screen x 100, left 20, rawX 50 gives x = -30, which is outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                if (getWindow() != null && getWindow().getDecorView() != null) {
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on after the optional keyboard hide, so touches still reach
        // their targets.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.new_appointment);

        context = this;
        application = (ZmApplication) context.getApplicationContext();

        // check if the current user is an admin
        isPrivileged = false;
        // Any user type other than "admin" or "parent" leaves isPrivileged false.
        if (ZmApplication.getUserType().equals("admin") || ZmApplication.getUserType().equals("parent")) {
            isPrivileged = true;
        }

        Bundle extras = getIntent().getExtras();
        
        // Missing extras, a missing key or a failing repository lookup all end here and leave
        // agendaEvent null, so the screen then behaves as if creating a new entry.
        try {
            eventKey = extras.getString("eventKey");
            agendaEvent = MessageRepositoryFactory.create(context).getMessageByKey(eventKey);
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Error to load agenda instance!");
            Logger.logException(e);
        }

        final SettingsStore settings = SettingsStoreFactory.create(context);

        boolean iamAnAdmin = isPrivileged;

        editable = false;

        // Editability rules: "familyPermission" entries are never editable. Otherwise an entry is
        // editable when it is new, when its device id, as a string, equals the stored "deviceId"
        // setting, or when the user is privileged. Example: device id 7 with setting "7" is
        // editable for any user type.
        if (agendaEvent != null && agendaEvent.getType().equals("familyPermission")) {
            editable = false;
        } else if (agendaEvent == null || agendaEvent != null && ("" + agendaEvent.getDeviceId()).equals(settings.getValue("deviceId")) || iamAnAdmin) {
            editable = true;
        }

        // The editors are built first and get the editable flag before their views are attached
        // below.
        onceHandler = new AgendaOnceEditor(context);
        everyDayHandler = new EveryDayAgendaForm(context);
        weekHandler = new EveryWeekAgendaView(context);
        monthHandler = new EveryMonthAgendaView(context);
        yearHandler = new EveryYearAgendaView(context);

        ((AgendaEditorBase) onceHandler).editable = editable;
        ((AgendaEditorBase) everyDayHandler).editable = editable;
        ((AgendaEditorBase) weekHandler).editable = editable;
        ((AgendaEditorBase) monthHandler).editable = editable;
        ((AgendaEditorBase) yearHandler).editable = editable;

        onceHandler.onDismiss();
        everyDayHandler.onDismiss();
        weekHandler.onDismiss();
        monthHandler.onDismiss();
        yearHandler.onDismiss();

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.agenda_repeat_array, android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> typeSpinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.agenda_repeat_type_array, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The three views below all open the place picker. The delete button is hidden later
        // unless an existing, editable entry is shown.
        deleteButton = (TextView) findViewById(R.id.btnDelete);

        placeNameView = (TextView) findViewById(R.id.tvPlaceName);
        placeNameView.setOnClickListener(placeClickListener);

        placeAddressView = (TextView) findViewById(R.id.tvPlaceAddress);
        placeAddressView.setOnClickListener(placeClickListener);

        placeMapContainer = (FrameLayout) findViewById(R.id.flPlaceMap);
        placeMapContainer.setOnClickListener(placeClickListener);

        // Asks for confirmation. On yes, an existing entry is hidden in the repository and alarms
        // are rescheduled with a null array; then agendaEvent is passed to the message sink and
        // the screen closes. On no, only the dialog closes.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alert = new AlertDialog.Builder(context).create();

                alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alert.setMessage(context.getResources().getString(R.string.confirm_delete_notification));

                alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MessageRepository repository = MessageRepositoryFactory.create(context);
                        if (agendaEvent != null) {
                            EventReporter.sendEvent(context, "agenda", "calendarEventEdit", "tap", "delete");

                            repository.hideMessage(agendaEvent);
                            AgendaEditorBase.scheduleAlarms((int[]) null);
                        }

                        MessageSinkFactory.create(context).addMessage(agendaEvent);
                        finish();
                    }
                });

                alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });

        placeIcon = (ImageView) findViewById(R.id.ivPlaceName);
        frequencyIcon = (ImageView) findViewById(R.id.ivFrequencyType);
        notificationIcon = (ImageView) findViewById(R.id.ivNotificationType);

        // set icon color filters
        placeIcon.setColorFilter(ContextCompat.getColor(context, R.color.agenda_icons_color_filter));
        frequencyIcon.setColorFilter(ContextCompat.getColor(context, R.color.agenda_icons_color_filter));
        notificationIcon.setColorFilter(ContextCompat.getColor(context, R.color.agenda_icons_color_filter));

        removePlaceIcon = (ImageView) findViewById(R.id.ivRemovePlace);
        // removePlaceListener is declared further down, but field initializers run when the object
        // is constructed, so it is already set here.
        removePlaceIcon.setOnClickListener(removePlaceListener);

        repeatSpinner = (Spinner) findViewById(R.id.spRepeat);
        repeatSpinner.setAdapter(spinnerAdapter);

        repeatTypeSpinner = (Spinner) findViewById(R.id.spRepeatType);
        repeatTypeSpinner.setAdapter(typeSpinnerAdapter);

        // The listeners are attached after the adapters. The selection events this setup produces
        // are the ones the skip counter absorbs.
        repeatSpinner.setOnItemSelectedListener(repeatSelectedListener);
        repeatTypeSpinner.setOnItemSelectedListener(repeatTypeSelectedListener);

        nameEditText = (EditText) findViewById(R.id.etNameAgenda);
        onceOptionLayout = (LinearLayout) findViewById(R.id.llOnceOption);
        everyDayOptionLayout = (LinearLayout) findViewById(R.id.llEveryDayOption);
        everyWeekOptionLayout = (LinearLayout) findViewById(R.id.llEveryWeekOption);
        everyMonthOptionLayout = (LinearLayout) findViewById(R.id.llEveryMonthOption);
        everyYearOptionLayout = (LinearLayout) findViewById(R.id.llEveryYearOption);

        notificationSpinner = (Spinner) findViewById(R.id.spNotificationType);

        // Must line up index for index with R.array.agenda_notification_types loaded just below.
        notificationValues = getResources().getIntArray(R.array.agenda_notification_types_values);

        ArrayAdapter<CharSequence> notificationSpinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.agenda_notification_types, android.R.layout.simple_spinner_item);

        notificationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notificationSpinner.setAdapter(notificationSpinnerAdapter);

        // Must run after the spinners and option layouts are looked up, because it sets their
        // selection and visibility. It also fills memberKeys before the device adapter reads them.
        restoreRepeatSelection();
        
        if (devicesAdapter == null) {
            // For a new entry, restoreRepeatSelection has already added every device's key, so
            // this key appears twice. saveAgenda removes the duplicate.
            if (agendaEvent == null) {
                Device currentDevice = DeviceManager.getInstance(context).getDevice();
                memberKeys.add(currentDevice.getKey());
            }

            devicesRecyclerView = (RecyclerView) findViewById(R.id.devicesRecyclerView);
            devicesAdapter = new DeviceSlotAdapter(this, deviceClickListener, false);

            // Uses index 0 of the screen size as the item width for the horizontal device row.
            int itemWidth = AppUtils.getScreenSize(context)[0];
            devicesAdapter.setItemWidth(itemWidth);
            devicesAdapter.disableEmptySlots();
            devicesAdapter.setIconSize(48);
            devicesAdapter.setItemBackgroundRes(R.drawable.bg_white_circle);
            devicesAdapter.loadDevices();

            devicesRecyclerView.setAdapter(devicesAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            devicesRecyclerView.setLayoutManager(layoutManager);

        } else {
            devicesAdapter.refresh();
        }

        // Gives the adapter the member list filled by restoreRepeatSelection and the branch above.
        devicesAdapter.setActiveMembers((ArrayList<String>) memberKeys);

        nameEditText.setOnFocusChangeListener(this);
        // For a read-only entry it shows the warning but returns false, so the touch still reaches
        // the field (which may also be disabled below).
        nameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (!editable) {
                    Toast.makeText(context, context.getResources().getString(R.string.agenda_cant_edit_warning), Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });

        // Each editor's view is placed in its own container. The container's visibility decides
        // which editor the user sees.
        onceOptionLayout.addView(onceHandler.getView());
        everyDayOptionLayout.addView(everyDayHandler.getView());
        everyWeekOptionLayout.addView(weekHandler.getView());
        everyMonthOptionLayout.addView(monthHandler.getView());
        everyYearOptionLayout.addView(yearHandler.getView());

        if (agendaEvent == null) {
            onceHandler.getMonthNames();
            everyDayHandler.getMonthNames();
            weekHandler.getMonthNames();
            monthHandler.getMonthNames();
            yearHandler.getMonthNames();
        } else {

            GroupFilter instance = agendaEvent;
            // Permission entries show a generated status title as multi-line, disabled text, and
            // their place is not loaded.
            if (instance.getType().equals("familyPermission")) {
                nameEditText.setText(AgendaEditorBase.getStatusTitle(agendaEvent));
                nameEditText.setSingleLine(false);
                nameEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                nameEditText.setEnabled(false);
            } else {
                nameEditText.setText(instance.getTitle());

                // Display rule for places, shared with onActivityResult: the name goes in the name
                // view with the address below it. With no name, the address moves into the name
                // view and the address view is hidden.
                placeJson = instance.getPlace();
                if (placeJson != null) {
                    try {
                        if (placeJson.has("address")) {
                            placeAddressView.setText(placeJson.getString("address"));
                            placeAddressView.setVisibility(View.VISIBLE);
                        }
                        if (placeJson.has("name")) {
                            placeNameView.setText(placeJson.getString("name"));
                        } else if (placeJson.has("address")) {
                            placeNameView.setText(placeJson.getString("address"));
                            placeAddressView.setText("");
                            placeAddressView.setVisibility(View.GONE);
                        }
                        placeMapContainer.setVisibility(View.VISIBLE);
                        removePlaceIcon.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        Logger.warn(this.getClass().getName(), "fillForm(): " + e.getMessage());
                    }
                }
            }

            // A missing notification type selects position 0. A stored type is used directly as
            // the spinner position, matching saveAgenda, which stores the position as the type.
            notificationSpinner.setSelection(instance.getNotificationType() == null ? 0 : instance.getNotificationType());

            // Read-only entries get their main inputs disabled. The remaining controls rely on the
            // editable checks in their listeners.
            if (!editable) {
                nameEditText.setEnabled(false);
                notificationSpinner.setEnabled(false);
                repeatTypeSpinner.setEnabled(false);
            }

            // Every editor, not only the one for the entry's repeat type, gets the loaded entry,
            // first through onItemDeleted and then through onItemSelected.
            onceHandler.onItemDeleted(instance);
            onceHandler.onItemSelected(instance);

            everyDayHandler.onItemDeleted(instance);
            everyDayHandler.onItemSelected(instance);

            weekHandler.onItemDeleted(instance);
            weekHandler.onItemSelected(instance);

            monthHandler.onItemDeleted(instance);
            monthHandler.onItemSelected(instance);

            yearHandler.onItemDeleted(instance);
            yearHandler.onItemSelected(instance);
        }

        menuHelper = new ToolbarManager(this, this, 1);

        if (agendaEvent == null) {
            menuHelper.setTitle(R.string.agenda_new_agenda);
        } else {
            menuHelper.setTitle(R.string.agenda_edit_agenda);
        }

        // Delete only appears for an existing entry the user may edit. onCreateOptionsMenu hides
        // it again for permission entries.
        if (!editable || agendaEvent == null) {
            deleteButton.setVisibility(View.GONE);
        }

        // A lite-mode map replaces the contents of flPlaceMap. Drawing the place waits for
        // MapReadyCallback.
        mapFragment = MapFragment.newInstance(new GoogleMapOptions().liteMode(true));
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.replace(R.id.flPlaceMap, mapFragment);
        transaction.commit();

        mapFragment.getMapAsync(new MapReadyCallback());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag and visibility notice set here are undone in onPause.
        ZmApplication.serviceStarted = true;
        ZmApplication.onActivityVisible();

        // If the app's version check fails, a warning is shown and the screen closes immediately
        // after resuming.
        if (!ZmApplication.isAtLeastVersion(ZmApplication.minVersion)) {
            Toast.makeText(context, context.getString(R.string.agenda_diff_version_warning), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ZmApplication.serviceStarted = false;
        ZmApplication.onActivityHidden();
    }

    /**
     * Null checks keep this working even if a spinner callback arrives before the layouts are
     * looked up.
     */
    private void hideOptionLayouts() {
        LinearLayout[] layouts = new LinearLayout[]{
                onceOptionLayout,
                everyDayOptionLayout,
                everyWeekOptionLayout,
                everyMonthOptionLayout,
                everyYearOptionLayout};

        for (LinearLayout layout : layouts) {
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the spinners, the visible editor and the initial members from agendaEvent, or sets
     * defaults for a new entry.
     */
    private void restoreRepeatSelection() {
        if (agendaEvent != null) {
            GroupFilter agendaEvent = this.agendaEvent;
            // Only-G1 entries start with every known device as a member. Other entries replace
            // memberKeys with the entry's own participant list.
            if (agendaEvent.isOnlyG1()) {
                List<Device> devices =
                        DeviceManager.getInstance(context).getDevices();
                for (Device device : devices) {
                    memberKeys.add(device.getKey());
                }
            } else {
                memberKeys = agendaEvent.getParticipantIds();
            }

            hideOptionLayouts();

            // Repeat type 4 means a one-time entry. Types 0 to 3 select the same position in
            // repeatSpinner. Any other value sets the type spinner to repeating but shows no
            // editor layout.
            if (agendaEvent.getRepeatType() == 4) {
                repeatTypeSpinner.setSelection(0);
                repeatSpinner.setVisibility(View.INVISIBLE);
                onceOptionLayout.setVisibility(View.VISIBLE);
            } else {
                repeatTypeSpinner.setSelection(1);

                if (agendaEvent.getRepeatType() == 0) {
                    repeatSpinner.setSelection(0);
                    showRepeatLayout(0);
                } else if (agendaEvent.getRepeatType() == 1) {
                    repeatSpinner.setSelection(1);
                    showRepeatLayout(1);
                } else if (agendaEvent.getRepeatType() == 2) {
                    repeatSpinner.setSelection(2);
                    showRepeatLayout(2);
                } else if (agendaEvent.getRepeatType() == 3) {
                    repeatSpinner.setSelection(3);
                    showRepeatLayout(3);
                }
            }
        } else {
            // A new entry starts as a one-time entry, with every known device as a member.
            agendaId = 0l;

            hideOptionLayouts();
            onceOptionLayout.setVisibility(View.VISIBLE);
            repeatSpinner.setVisibility(View.INVISIBLE);

            List<Device> devices =
                    DeviceManager.getInstance(context).getDevices();
            for (Device device : devices) {
                memberKeys.add(device.getKey());
            }
        }
    }

    /**
     * Positions outside 0 to 3 show nothing, leaving every layout hidden after hideOptionLayouts.
     */
    private void showRepeatLayout(int position) {
        switch (position) {
            case 0: // day
                everyDayOptionLayout.setVisibility(View.VISIBLE);
                break;
            case 1: // week
                everyWeekOptionLayout.setVisibility(View.VISIBLE);
                break;
            case 2: // month
                everyMonthOptionLayout.setVisibility(View.VISIBLE);
                break;
            case 3: // year
                everyYearOptionLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Tells the user the title is required. The OK button has no listener and just closes the
     * dialog.
     */
    private void showEmptyError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.agenda_field_required));
        alert.setMessage(context.getResources().getString(R.string.agenda_appointment_empty)).
                setPositiveButton(R.string.ok, null);

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Handles the toolbar's save action and the home (up) button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_agenda_save:
                saveAgenda();
                return true;
            case android.R.id.home:
                // Home with edit rights and either an existing entry or a typed title saves when
                // the title is non-empty. finish() runs after saveAgenda whether or not anything
                // was stored. Example: editing an entry whose title was cleared does nothing, and
                // the screen stays open.
                if ((agendaEvent != null || !nameEditText.getText().toString().trim().equals("")) && editable) {
                    if (!nameEditText.getText().toString().trim().equals("")) {
                        saveAgenda();
                        finish();
                    }
                } else {
                    // A new entry with a blank title, or any read-only entry, just closes without
                    // saving.
                    AnalyticsTracker.logEvent("clk", "agendaNewAppointment_closeBtn");
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collects the form into a fresh GroupFilter, validates it through the chosen editor, and
     * stores it.
     */
    private void saveAgenda() {
        // A title that is blank after trimming stops the save and shows the required-field dialog.
        if (nameEditText.getText().toString().trim().equals("")) {
            showEmptyError();
            return;
        }

        AnalyticsTracker.logEvent("clk", "agendaNewAppointment_saveAgendaBtn_");
        GroupFilter createdInstance = new GroupFilter();
        List<String> members = new ArrayList<String>();

        // Members are deduplicated and null keys are skipped. Example: [A, B, A, null] becomes [A,
        // B]. Only-G1 entries are saved with just "g1".
        if (agendaEvent != null && agendaEvent.isOnlyG1()) {
            members.add("g1");
        } else {
            for (String key : memberKeys) {
                if (key != null && !members.contains(key)) {
                    members.add(key);
                }
            }
        }

        // The app's last known location is attached as "lat"/"lon" JSON when one exists. Otherwise
        // no location is set.
        final Location lastLocation = application.getLastLocation();
        if (lastLocation != null) {
            JSONObject locationJson = new JSONObject();
            try {
                locationJson.put("lat", lastLocation.getLatitude());
                locationJson.put("lon", lastLocation.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            createdInstance.setLocation(locationJson);
        }

        createdInstance.setParticipantIds(members);
        createdInstance.setAppointmentName(nameEditText.getText().toString());
        // The time comes from the values array at the spinner position, while the type stored on
        // the next line is the position itself.
        createdInstance.setNotificationTime(Integer.valueOf(notificationValues[notificationSpinner.getSelectedItemPosition()]));
        createdInstance.setNotificationType(Integer.valueOf(notificationSpinner.getSelectedItemPosition()));
        createdInstance.setPlace(placeJson);
        if (agendaEvent != null) {
            createdInstance.setEventKey(agendaEvent.getEventKey());
        }

        // Repeat type 0 uses the once editor. Type 1 uses the editor matching repeatSpinner's
        // position.
        AgendaCallback eventHandler = null;
        if (repeatTypeSpinner.getSelectedItemPosition() == 0) {
            eventHandler = onceHandler;
        } else if (repeatTypeSpinner.getSelectedItemPosition() == 1) {
            switch (repeatSpinner.getSelectedItemPosition()) {
                case 0: //DAY
                    eventHandler = everyDayHandler;
                    break;
                case 1: //WEEK
                    eventHandler = weekHandler;
                    break;
                case 2: //MONTH
                    eventHandler = monthHandler;
                    break;
                case 3: //YEAR
                    eventHandler = yearHandler;
                    break;
            }
        }

        // With no matching editor, or when the editor reports an invalid range, nothing is stored
        // and the screen stays open.
        if (eventHandler != null && eventHandler.isRangeValid()) {

            // The editor fills the repeat-specific fields before the entry goes to the message
            // sink.
            eventHandler.fillDefaultField(createdInstance);
            MessageSinkFactory.create(context).addMessage(createdInstance);
            final String message = getString(R.string.agenda_saved_event);

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            // Only new events are sent through AgendaSync.sendCreateAgenda, and only they return
            // their key and id (the agenda screen scrolls to it) to the caller with RESULT_OK.
            if (agendaEvent == null) {
                EventReporter.sendEvent(context, "agenda", "calendarEventEdit", "tap", "save");
                AgendaSync.sendCreateAgenda(context, createdInstance);

                Intent intent = new Intent();
                intent.putExtra("eventKey", createdInstance.getEventKey());
                intent.putExtra("agendaId", createdInstance.getId().longValue());

                setResult(Activity.RESULT_OK, intent);
            } else {
                EventReporter.sendEvent(context, "agenda", "calendarEventEdit", "tap", "edit");
            }

            // Reschedules all alarms for both new and edited entries, then closes the screen.
            AgendaEditorBase.scheduleAllAlarms();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.addagenda_menu, menu);

        // Permission entries and read-only entries lose the save action, and the delete button is
        // hidden as well.
        if ((agendaEvent != null && agendaEvent.getType().equals("familyPermission")) || !editable) {
            menu.findItem(R.id.action_agenda_save).setVisible(false);
            deleteButton.setVisibility(View.GONE);
        }

        if (menuHelper != null)
            menuHelper.updateMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == null)
            return;

        // Only the name field is registered for focus changes, in onCreate. Losing focus closes
        // the keyboard.
        if (v.getId() == R.id.etNameAgenda) {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide
            }
        }
    }

    /**
     * Clears the chosen place and restores the "add place" prompt.
     */
    OnClickListener removePlaceListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other listeners, a read-only entry gets no warning here; the tap is
            // simply ignored.
            if (!editable) {
                return;
            }
            // Clearing placeJson means saveAgenda stores no place. The map markers stay, but the
            // map container is hidden.
            placeJson = null;
            placeNameView.setText(context.getString(R.string.agenda_add_event_place));
            placeAddressView.setVisibility(View.GONE);
            placeMapContainer.setVisibility(View.GONE);
            removePlaceIcon.setVisibility(View.GONE);
        }
    };

    /**
     * Receives the PlacePicker result. Any other request code, or a cancelled pick, leaves the
     * form unchanged.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        if (requestCode == placePickerRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                final Place place = PlacePicker.getPlace(data, this);

                try {
                    JSONObject mJson = new JSONObject();

                    // Name and address are added only when non-empty. Coordinates are always
                    // added, so updateMapPlace can use them.
                    if (place.getName().length() > 0)
                        mJson.put("name", place.getName());
                    if (place.getAddress().length() > 0)
                        mJson.put("address", place.getAddress());

                    mJson.put("lat", place.getLatLng().latitude);
                    mJson.put("lon", place.getLatLng().longitude);

                    // Same display rule as in onCreate: a nameless place shows its address in the
                    // name view and hides the address view.
                    if (mJson.has("address")) {
                        placeAddressView.setText(mJson.getString("address"));
                        placeAddressView.setVisibility(View.VISIBLE);
                    }
                    if (mJson.has("name")) {
                        placeNameView.setText(mJson.getString("name"));
                    } else if (mJson.has("address")) {
                        placeNameView.setText(mJson.getString("address"));
                        placeAddressView.setText("");
                        placeAddressView.setVisibility(View.GONE);
                    }

                    placeMapContainer.setVisibility(View.VISIBLE);
                    removePlaceIcon.setVisibility(View.VISIBLE);
                    // placeJson is replaced only after the views are updated. An exception earlier
                    // in this block keeps the previous place.
                    placeJson = mJson;
                    updateMapPlace();

                } catch (Exception e) {
                    Logger.warn(this.getClass().getName(), "Place picker result exception: " + e.getMessage());
                }

            }
        }
    }

    /**
     * Opens the analytics session that onStop closes.
     */
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
        AnalyticsTracker.logEvent("open", "agendaNewAppointment_actSelf");
    }

    @Override
    public void onStop() {
        AnalyticsTracker.endSession();
        super.onStop();
    }

    /**
     * Configures the map once it is ready and draws any place already loaded in onCreate.
     */
    public final class MapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap map) {
            // some map settings
            map.clear();

            googleMap = map;
            googleMap.setPadding(10, 10, 10, 10);

            // A "uiMainMapMode" setting of "satellite", in any letter case, gives the hybrid map.
            // A missing or other value gives the normal map.
            String mapType = SettingsStoreFactory.create(context).getValue("uiMainMapMode");
            if (mapType != null && mapType.equalsIgnoreCase("satellite")) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

            updateMapPlace();
        }
    }

    /**
     * Draws a single marker for placeJson and centres the map on it. Without a place it leaves the
     * map untouched.
     */
    private void updateMapPlace() {
        // do not do anything if we don't have a place
        if (placeJson == null)
            return;
        try {
            // The map is cleared first, so a new pick replaces the old marker. If lat or lon is
            // missing, the exception comes after the clear and leaves the map empty.
            googleMap.clear();
            LatLng placeCoord = new LatLng(placeJson.getDouble("lat"), placeJson.getDouble("lon"));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(placeCoord).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place_base_color_48dp));
            googleMap.addMarker(markerOptions);
            // The click listeners are attached only here, so tapping the map opens the picker only
            // once a place has been drawn.
            googleMap.setOnMarkerClickListener(markerClickListener);
            googleMap.setOnMapClickListener(mapClickListener);
            // Moves the camera to the place, then sets zoom level 15, as two separate camera
            // moves.
            CameraUpdate cu = CameraUpdateFactory.newLatLng(placeCoord);
            googleMap.moveCamera(cu);
            CameraUpdate cu2 = CameraUpdateFactory.zoomTo(15.0F);
            googleMap.moveCamera(cu2);
        } catch (JSONException e) {
            // if we have no valid json, do not do anything
        }
    }

}
