/*
 * Binds a home-screen card for an agenda event, stored as a row whose _jsonData column holds an
 * eventKey, and opens that event when the detail control is tapped. bind reads the row and
 * resolves the event through MessageRepositoryFactory and device names through the Store from
 * DeviceManager. It then fills the views in one of two layouts, chosen by the _eventType column:
 * createAgenda or notificationAgenda. A tap on the detail control goes through the base class's
 * clickListener, which finds detailListener in the actions array by view id. The constructor runs
 * setupActions a second time so that this entry holds the listener.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.agenda.AgendaEditorBase;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.NewAppointmentActivity;
import com.fenrinia.gpstracking.ui.ViewEventActivity;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgendaCard extends CardViewHolder {
    private TextView attendantsView;
    /**
     * Looks the card's row up again by adapter position instead of using what bind read, so it
     * reads the item the holder shows now. A row without an eventKey makes the tap do nothing.
     * With a key, the tap is reported, then blocked with a short toast when
     * ZmApplication.isAtLeastVersion(minVersion) is false. Otherwise it opens one of two
     * activities, each receiving the key as the eventKey extra.
     */
    public CardClickListener detailListener = new CardClickListener() {
        @Override
        public final void onAction(View view, long id) {
            if (view.getId() == R.id.tvDetailCard) {
                long itemId = AgendaCard.this.adapter.getItemId(AgendaCard.this.getAdapterPosition());
                JSONObject json = AgendaCard.this.adapter.getDataStore().findById(itemId).getJson();
                String eventKey = null;
                try {
                    eventKey = json.getString("eventKey");
                } catch (Exception e) {
                    // card without an event key opens nothing
                }
                if (eventKey != null) {
                    EventReporter.sendEvent(AgendaCard.this.context, "agenda", "homeCards", "tap", "view");
                    if (!ZmApplication.isAtLeastVersion(ZmApplication.minVersion)) {
                        Toast.makeText(AgendaCard.this.context, AgendaCard.this.context.getString(R.string.agenda_diff_version_warning), 0).show();
                        return;
                    }
                    MessageRepository repository = MessageRepositoryFactory.create(AgendaCard.this.context);
                    // Editable events open the editor, others the read-only view
                    if (repository.isAllowed(repository.getMessageByKey(eventKey))) {
                        Intent intent = new Intent(AgendaCard.this.context, NewAppointmentActivity.class);
                        intent.putExtra("eventKey", eventKey);
                        AgendaCard.this.context.startActivity(intent);
                        return;
                    }
                    Intent viewIntent = new Intent(AgendaCard.this.context, ViewEventActivity.class);
                    viewIntent.putExtra("eventKey", eventKey);
                    AgendaCard.this.context.startActivity(viewIntent);
                }
            }
        }
    };
    private TextView dateTimeView;
    private TextView dayView;
    private TextView eventTimeView;
    private TextView eventTitleView;
    private TextView monthYearView;
    private TextView titleView;

    public AgendaCard(View view, CardsAdapter cardsAdapter) {
        super(view, cardsAdapter);
        this.dateTimeView = (TextView) view.findViewById(R.id.tvDateTime);
        this.titleView = (TextView) view.findViewById(R.id.tvCardAgendaTitle);
        this.eventTitleView = (TextView) view.findViewById(R.id.tvAgendaEventTitle);
        this.eventTimeView = (TextView) view.findViewById(R.id.tvAgendaEventTime);
        this.dayView = (TextView) view.findViewById(R.id.tvAgendaDay);
        this.monthYearView = (TextView) view.findViewById(R.id.tvAgendaMonthAndYear);
        this.attendantsView = (TextView) view.findViewById(R.id.tvAgendaEventAttendants);
        // Needed a second time because the base constructor already called setupActions before
        // this subclass's field initializers ran, so detailListener was still null and the detail
        // entry got no listener. Appending an existing key replaces its entry, and clicks read the
        // array at click time, so the listener is picked up. Visibility was already applied by the
        // base constructor with the same flags.
        setupActions();
    }

    @Override
    public final void setupActions() {
        // Delete is shown with no listener, so a tap on it gets the base class's confirmation
        // dialog. Detail is shown and handled by detailListener. Controls not listed here keep the
        // hidden default entries from the base class.
        this.actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        this.actions.append(R.id.tvDetailCard, new CardAction(true, null, this.detailListener));
    }

    /**
     * Nothing to set up, since the constructor looks up the views after the base constructor
     * returns.
     */
    @Override
    public final void initViews() {
    }

    @Override
    public final void bind(Cursor cursor) {
        try {
            // If _jsonData does not parse, the whole binding is skipped, including the creation
            // time in dateTimeView, and the outer catch only logs it.
            JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            Integer createdTime = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_cTime")));
            // Stays empty when the JSON has no eventKey. The repository lookup then runs with the
            // empty key, and unless it returns an event the card shows only its creation time.
            String eventKey = "";
            try {
                eventKey = json.getString("eventKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Store store = DeviceManager.getStore(this.context);
            GroupFilter event = MessageRepositoryFactory.create(this.context).getMessageByKey(eventKey);
            if (event != null) {
                String eventTitle = "";
                String cardEventType = cursor.getString(cursor.getColumnIndex("_eventType"));
                // The event title stays empty unless the event has a description and its type is
                // either familyPermission, which takes a status title from AgendaEditorBase, or
                // agenda, which uses the description itself.
                if (event.getDescription() != null) {
                    if (event.getType().equals("familyPermission")) {
                        eventTitle = AgendaEditorBase.getStatusTitle(event);
                    } else if (event.getType().equals("agenda")) {
                        eventTitle = event.getDescription();
                    }
                }
                String creatorName = null;
                Long creatorId = Long.valueOf(0);
                // The creator's name is used only when the creator id is present and not negative
                // and the Store holds a device for it whose email is not empty. Otherwise the
                // generic "created" title is shown.
                if (!(event.getCreatorId() == null || (creatorId = event.getCreatorId()) == null || creatorId.longValue() < 0)) {
                    Device creator = store.getByKey(String.valueOf(event.getCreatorId()));
                    if (!(creator == null || TextUtils.isEmpty(creator.getEmail()))) {
                        creatorName = creator.getName();
                    }
                }
                // Any other _eventType leaves the title, date, time and attendant views as they
                // are, and only dateTimeView is set.
                if (cardEventType.equals("createAgenda")) {
                    String title;
                    if (creatorName != null) {
                        // Fills the |deviceName| placeholder in the resource text with the
                        // creator's name.
                        title = this.context.getString(R.string.agenda_card_agenda_event_created_by).replace("|deviceName|", creatorName);
                    } else {
                        title = this.context.getString(R.string.agenda_card_agenda_event_created);
                    }
                    this.titleView.setText(title);
                    this.eventTitleView.setText(eventTitle);
                    try {
                        Calendar.getInstance().setTimeInMillis(AppUtils.secondsToMillis(createdTime.intValue()));
                        Calendar startCalendar = Calendar.getInstance();
                        // The day and month boxes show the event's start time, not the card's
                        // creation time.
                        startCalendar.setTimeInMillis(AppUtils.secondsToMillis(event.getStartTime()));
                        this.dayView.setText(new SimpleDateFormat("d").format(startCalendar.getTime()));
                        String monthYear = new SimpleDateFormat("MMM yy").format(startCalendar.getTime());
                        // Upper-cases only the first character of the formatted month and year, so
                        // a formatter output of "jan 24" becomes "Jan 24". The rest keeps the
                        // locale's case.
                        this.monthYearView.setText(Character.toString(monthYear.charAt(0)).toUpperCase() + monthYear.substring(1));
                        Date startDate = new Date(ApiUtils.secondsToMillis(event.getStartTime()));
                        // Style 3 is DateFormat.SHORT, giving the start time in the default
                        // locale's short form.
                        this.eventTimeView.setText(this.context.getString(R.string.agenda_start_time) + ": " + DateFormat.getTimeInstance(3).format(startDate));
                    } catch (NullPointerException e) {
                        Logger.error(getClass().getName(), "Nullpointer in time -> (int) agenda.getcTimeInit() -> returning null");
                    }
                    try {
                        // After the attendants label comes either the all-users text or the names
                        // from joinDisplayNames. Any exception there leaves the previous text and
                        // is only logged.
                        if (event.isOnlyG1()) {
                            this.attendantsView.setText(this.context.getString(R.string.agenda_attendants) + " " + this.context.getString(R.string.all_users));
                        } else {
                            this.attendantsView.setText(this.context.getString(R.string.agenda_attendants) + " " + event.joinDisplayNames(this.context));
                        }
                    } catch (Exception e) {
                        Logger.error(getClass().getName(), "Nullpointer in device -> The device doesn't exist anymore.");
                    }
                } else if (cardEventType.equals("notificationAgenda")) {
                    this.titleView.setText(this.context.getString(R.string.agenda_card_agenda_event_notification));
                    this.eventTitleView.setText(eventTitle);
                    try {
                        // Offsets come from a resource integer array indexed by the event's
                        // notification type. A null type, or an index outside the array, leaves
                        // the offset at 0 and logs an error; for example, type 5 with a four-entry
                        // array.
                        int[] offsets = this.context.getResources().getIntArray(R.array.agenda_notification_types_values);
                        int offset = 0;
                        try {
                            offset = offsets[event.getNotificationType().intValue()];
                        } catch (Exception e) {
                            Logger.error(getClass().getName(), "Error to check agenda notification types values");
                        }
                        Calendar.getInstance().setTimeInMillis(AppUtils.secondsToMillis(createdTime.intValue() + offset));
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTimeInMillis(AppUtils.secondsToMillis(event.getStartTime()));
                        this.dayView.setText(new SimpleDateFormat("d").format(startCalendar.getTime()));
                        String monthYear = new SimpleDateFormat("MMM yy").format(startCalendar.getTime());
                        this.monthYearView.setText(Character.toString(monthYear.charAt(0)).toUpperCase() + monthYear.substring(1));
                        Date startDate = new Date(ApiUtils.secondsToMillis(event.getStartTime()));
                        this.eventTimeView.setText(this.context.getString(R.string.agenda_start_time) + ": " + DateFormat.getTimeInstance(3).format(startDate));
                    } catch (NullPointerException e) {
                        Logger.error(getClass().getName(), "Nullpointer in time -> (int) agenda.getcTimeInit() -> returning null");
                    }
                    // Builds the attendant list from the participant ids, skipping ids with no
                    // device in the Store or with a null device id. Names are joined with a comma
                    // and a space, so two devices named A and B give "A, B". With none found, the
                    // label is followed by a single space.
                    StringBuilder sb = new StringBuilder();
                    Iterator<String> it = event.getParticipantIds().iterator();
                    try {
                        while (it.hasNext()) {
                            Device attendant = store.getByKey(it.next());
                            if (attendant != null && attendant.getDeviceId() != null) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(attendant.getName());
                            }
                        }
                        this.attendantsView.setText(this.context.getString(R.string.agenda_attendants) + " " + sb.toString());
                    } catch (Exception e) {
                        Logger.error(getClass().getName(), "Nullpointer in device -> The device doesn't exist anymore.");
                    }
                }
            }
            // Set for every row whose JSON parses, including rows with no matching event or an
            // unknown _eventType.
            this.dateTimeView.setText(AppUtils.formatDateTime(createdTime.intValue(), false));
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "Error to parse JSON - loadCard");
        }
    }
}
