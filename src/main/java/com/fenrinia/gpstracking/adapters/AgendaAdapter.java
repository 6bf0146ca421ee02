/*
 * Builds an effectively endless day-by-day agenda list. Each list position maps to one calendar
 * day counted from the moment the adapter was created, and getView fills a recycled row with the
 * day label, week-range and month headers, and one card per event the message repository returns
 * for that day. Tapping a card opens an edit screen or a read-only screen, depending on repository
 * permission. Cards with a location start a background task that downloads a static map image;
 * successful downloads go into a per-adapter cache keyed by coordinates, so later binds of the
 * same place reuse the bitmap. Hosts supply the two click listeners through setters, and a
 * listener only reaches rows bound after it is set.
 */
package com.fenrinia.gpstracking.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.messages.MessageRepository;
import com.brarinix.fenrinia.api.messages.MessageRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.NewAppointmentActivity;
import com.fenrinia.gpstracking.ui.ViewEventActivity;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter holds no real items; positions stand for days, and getCount supplies a fixed range,
 * so the Integer element type and the base layout are not used for binding.
 */
@SuppressLint("ResourceAsColor")
public final class AgendaAdapter extends
        ArrayAdapter<Integer> {

    /**
     * Reference instant for position centerPosition; every row's date is this instant shifted by
     * whole days, so the list stays anchored to the creation time even if it stays open past
     * midnight.
     */
    private long startTimeMillis;
    /**
     * Filled only by MapBackgroundTask after a successful download, so a failed fetch leaves no
     * entry and the next bind of that location tries again.
     */
    private HashMap<LatLng, Bitmap> bitmapCache;
    private String userKey;
    /**
     * True when the current device's deviceUserType config value is admin or parent, compared
     * without regard to case; false when there is no current device.
     */
    private boolean isPrivileged;

    /**
     * Attached to the week-range header of rows for days other than today that have no events; a
     * null value simply leaves those headers without a click action.
     */
    private View.OnClickListener emptyDayClickListener;
    private View.OnClickListener noAppointmentsClickListener;

    /**
     * Source of each day's events and of the permission check that decides between the edit and
     * view screens; getView recreates it if it is null.
     */
    MessageRepository repository;

    Context context;
    /**
     * Position shown as the start day; with getCount at 10000, the default 5000 leaves 5000 days
     * before it and 4999 after it.
     */
    public int centerPosition;
    private int baseOffset = 0;

    public AgendaAdapter(Context cx) {

        super(cx, android.R.layout.simple_list_item_1);

        Date toNow = new Date();

        this.context = cx;
        this.startTimeMillis = toNow.getTime();
        Calendar.getInstance().setTimeInMillis(toNow.getTime());

        this.bitmapCache = new HashMap<LatLng, Bitmap>();

        isPrivileged = false;
        repository = MessageRepositoryFactory.create(context);
        Device currDevice = DeviceManager.getInstance(context).getDevice();
        if (currDevice != null) {
            this.userKey = currDevice.getUserKey();
            // Both comparisons read the same config key, so either role value grants the
            // privileged flag.
            if (currDevice.getCfgProperty("deviceUserType").equalsIgnoreCase(
                    "admin") || currDevice.getCfgProperty("deviceUserType")
                    .equalsIgnoreCase("parent")) {
                isPrivileged = true;
            }
        }

        this.centerPosition = 5000;

    }

    @Override
    public final View getView(int position, View convertView,

                              ViewGroup parent) {

        // the center position is today; every other position is a day before or after it
        int offset = position - centerPosition;

        // A fresh Calendar per bind, because rows are recycled and any position can be bound in
        // any order; for example, position 5003 gives offset 3, three days after startTimeMillis.
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(startTimeMillis);
        currentCal.add(Calendar.DATE, offset);

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates and caches child lookups only for new rows; recycled rows reuse the ViewHolder
        // stored in the tag.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.agenda_appointment, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.dayNumberView = (TextView) convertView.findViewById(R.id.tvAppointmentDay);
            viewHolder.weekDayView = (TextView) convertView.findViewById(R.id.tvWeekDay);
            viewHolder.weekRangeView = (TextView) convertView.findViewById(R.id.tvWeekRange);
            viewHolder.noEventsView = (TextView) convertView.findViewById(R.id.tvAppointmentName);
            viewHolder.eventsList = (LinearLayout) convertView.findViewById(R.id.llEventsList);
            viewHolder.appointmentLayout = (LinearLayout) convertView.findViewById(R.id.llAppointment);
            viewHolder.dateContent = (LinearLayout) convertView.findViewById(R.id.llDateContent);
            viewHolder.monthYearView = (TextView) convertView.findViewById(R.id.tvMonthYearDivider);
            viewHolder.divider = convertView.findViewById(R.id.vDivider);

            convertView.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.dayNumberView.setText("" + currentCal.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat dayOfTheWeek = new SimpleDateFormat("EEE");
        String stringDay = dayOfTheWeek.format(currentCal.getTime());
        holder.weekDayView.setText(stringDay);

        // Resets state a previously bound day may have left on this recycled row before today's
        // rules apply it again.
        holder.noEventsView.setText("No Events");
        holder.noEventsView.setVisibility(View.GONE);
        holder.noEventsView.setOnClickListener(null);
        holder.appointmentLayout.setVisibility(View.GONE);

        if (repository == null) {
            repository = MessageRepositoryFactory.create(context);
        }
        // Month is passed as Calendar.MONTH, so it is zero-based, with January as 0.
        List<GroupFilter> events = repository.getMessagesPage(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH));

        // Removes the cards from the row's previous day before this day's cards are added.
        holder.eventsList.removeAllViews();

        // Calendar.SUNDAY is 1, so each Sunday row shows a header spanning that Sunday through the
        // Saturday six days later.
        if (currentCal.get(Calendar.DAY_OF_WEEK) == 1) {
            holder.appointmentLayout.setVisibility(View.VISIBLE);
            Calendar futureCal = Calendar.getInstance();
            futureCal.setTime(currentCal.getTime());
            futureCal.add(Calendar.DAY_OF_WEEK, 6);
            SimpleDateFormat sdfWeek = new SimpleDateFormat("dd MMM");
            String startDate = sdfWeek.format(currentCal.getTime());
            String endDate = sdfWeek.format(futureCal.getTime());
            holder.weekRangeView.setVisibility(View.VISIBLE);
            holder.weekRangeView.setText(startDate + " - " + endDate);
        } else {
            holder.weekRangeView.setVisibility(View.GONE);

        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Compares the day strings, not instants, so any time on today's date counts as today.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = simpleDateFormat.format(cal.getTime());
        String currentDate = simpleDateFormat.format(currentCal.getTime());

        Boolean isToday = false;
        if (todayDate.equals(currentDate)) {
            holder.appointmentLayout.setVisibility(View.VISIBLE);
            isToday = true;
            holder.dayNumberView.setTextColor(ContextCompat.getColor(context, R.color.base_color_dark));
        } else {
            holder.dayNumberView.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // True only on a month's last day: on day 30 of a 30-day month, getActualMaximum returns
        // 30. Adding one month then labels the divider with the month that follows.
        if ((currentCal.getActualMaximum(Calendar.DATE)) == currentCal.get(Calendar.DATE)) {
            holder.appointmentLayout.setVisibility(View.VISIBLE);
            Calendar futureCal = Calendar.getInstance();

            futureCal.setTime(currentCal.getTime());
            futureCal.add(Calendar.MONTH, 1);

            SimpleDateFormat monthYear = new SimpleDateFormat("MMMM yyyy");
            String monthName = monthYear.format(futureCal.getTime());
            holder.monthYearView.setVisibility(View.VISIBLE);
            holder.monthYearView.setText(monthName);
        } else {
            holder.monthYearView.setVisibility(View.GONE);
        }

        DeviceManager devManager = DeviceManager.getInstance(context);

        if (repository == null) {
            repository = MessageRepositoryFactory.create(context);
        }
        // Days with no events other than today keep their date block hidden. Today, or any day
        // with events, forces the row visible, and today alone shows the tappable no-appointments
        // text.
        if (!isToday && (events.size() <= 0)) {

            holder.dateContent.setVisibility(View.GONE);
            holder.weekRangeView.setOnClickListener(emptyDayClickListener);
        } else {

            holder.appointmentLayout.setVisibility(View.VISIBLE);
            holder.dateContent.setVisibility(View.VISIBLE);
            holder.weekRangeView.setOnClickListener(null);
            if (isToday) {
                if (events.size() == 0) {

                    holder.noEventsView.setVisibility(View.VISIBLE);
                    holder.noEventsView.setText(context.getString(R.string.agenda_no_appointments_today));
                    holder.noEventsView.setOnClickListener(noAppointmentsClickListener);
                }
            }

        }

        // Each event gets a newly inflated card, since removeAllViews above discarded the previous
        // cards.
        for (final GroupFilter appointment : events) {

            TextView dynamicTitle = new TextView(context);

            RelativeLayout view = (RelativeLayout) ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.agenda_listview_appointment, null);

            TextView tv = (TextView) view.findViewById(R.id.tvApointmentName);
            TextView time = (TextView) view.findViewById(R.id.tvAppointmentTime);
            TextView tvParticipats = (TextView) view.findViewById(R.id.tvParticipants);
            TextView tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            ImageView ivBackground = (ImageView) view.findViewById(R.id.ivMapBg);
            ImageView ivBoxBackground = (ImageView) view.findViewById(R.id.ivMapBoxBg);

            // The box background marks whether this user may edit the event; the same check runs
            // again at tap time.
            if (repository.isAllowed(appointment)) {
                ivBoxBackground.setImageResource(R.drawable.map_bg_green_box);
                ContextCompat.getDrawable(context, R.drawable.ic_secure).setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else { // lock box
                ivBoxBackground.setImageResource(R.drawable.map_bg_green_lock_box);
                ContextCompat.getDrawable(context, R.drawable.ic_secure).setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
            // When isOnlyG1 is true, the attendee line shows the all-users label instead of a
            // joined list of names.
            if (appointment.isOnlyG1()) {
                tvParticipats.setText(context.getString(R.string.agenda_attendants) + " " + context.getString(R.string.all_users));
            } else {
                tvParticipats.setText(context.getString(R.string.agenda_attendants) + " " + appointment.joinDisplayNames(context));
            }
            if (appointment.isAllDay()) {
                time.setText(context.getString(R.string.agenda_all_day));
            } else {
                Calendar calStart = Calendar.getInstance();
                // Event start is stored in seconds and is converted to milliseconds for Calendar,
                // then shown in 12-hour form such as 09:05 PM.
                calStart.setTimeInMillis(ApiUtils.secondsToMillis(appointment.getStartSeconds()));

                SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("hh:mm a");

                time.setText(simpleDateFormatHour.format(calStart.getTime()));
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventReporter.sendEvent(context, "agenda", "calendar", "tap", "edit");
                    // Taps are refused with a toast when the installed version is below
                    // ZmApplication.minVersion, before any screen opens.
                    if (!ZmApplication.isAtLeastVersion(ZmApplication.minVersion)) {
                        Toast.makeText(context, context.getString(R.string.agenda_diff_version_warning), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both screens receive the same eventKey extra; only the target activity
                    // differs.
                    if (repository.isAllowed(appointment)) {
                        Intent intent = new Intent(context, NewAppointmentActivity.class);
                        intent.putExtra("eventKey", appointment.getEventKey());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, ViewEventActivity.class);
                        intent.putExtra("eventKey", appointment.getEventKey());
                        context.startActivity(intent);
                    }

                }
            });

            // Only the agenda and familyPermission types set a title; any other type keeps the
            // layout's default text.
            if (appointment.getType().equals("agenda")) {
                tv.setText(appointment.getContent());
            } else if (appointment.getType().equals("familyPermission")) {
                JSONObject jsonObject = null;
                String title = "";
                String status = "";
                // If parsing fails, title and status stay empty, so the card reads " - ".
                try {
                    jsonObject = new JSONObject(appointment.getContent());
                    title = jsonObject.getString("title");
                    status = jsonObject.getString("statusPermission");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Single-letter codes p, a and d map to localized labels; any other code is shown
                // as received.
                if (status.equals("p")) {
                    status = context.getString(R.string.pending);
                } else if (status.equals("a")) {
                    status = context.getString(R.string.granted);
                } else if (status.equals("d")) {
                    status = context.getString(R.string.declined);
                }
                tv.setText(title + " - " + status);
            }

            holder.eventsList.addView(view);
            // Cards without location info keep the map background hidden.
            JSONObject locData = appointment.getLocationInfo();

            if (locData != null) {

                ivBackground.setVisibility(View.VISIBLE);
                try { // name should be displayed with address, otherwise only address should be displayed with no name
                    // When a location line is shown, it replaces the participants line.
                    if (locData.has("name") && locData.has("address")) {
                        tvParticipats.setVisibility(View.GONE);
                        tvLocation.setVisibility(View.VISIBLE);
                        tvLocation.setText(locData.getString("name") + " - " + locData.getString("address"));
                    } else if (locData.has("address")) {
                        tvParticipats.setVisibility(View.GONE);
                        tvLocation.setVisibility(View.VISIBLE);
                        tvLocation.setText(locData.getString("address"));
                    }
                    // Reading lat and lon throws JSONException when either is missing; the catch
                    // below then skips the map for this card.
                    LatLng latitude = new LatLng(locData.getDouble("lat"), locData.getDouble("lon"));

                    // LatLng is used as a value key, so another event at the same coordinates
                    // reuses the cached bitmap.
                    if (bitmapCache.containsKey(latitude)) {
                        ivBoxBackground.setImageResource(R.drawable.map_bg_grey_box);
                        ivBackground.setImageBitmap(bitmapCache.get(latitude));
                    } else {
                        new MapBackgroundTask(latitude, ivBackground, ivBoxBackground).execute();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return convertView;

    }


    @Override
    public final int getCount() {
        // Fixed size of the virtual day range; positions 0 to 9999 map to offsets -5000 to 4999
        // around centerPosition.
        return 10000;
    }


    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    static final class ViewHolder {
        TextView dayNumberView;
        TextView weekDayView;
        TextView weekRangeView;
        TextView noEventsView;
        TextView monthYearView;

        LinearLayout eventsList;
        LinearLayout appointmentLayout;
        LinearLayout dateContent;
        View divider;
    }

    /**
     * Read on each bind, so it applies to rows bound after it is set.
     */
    public final void setEmptyDayClickListener(View.OnClickListener listener) {
        emptyDayClickListener = listener;
    }

    public final void setNoAppointmentsClickListener(View.OnClickListener listener) {
        noAppointmentsClickListener = listener;
    }

    /**
     * Downloads one static map image off the main thread and, on success, shows it in the card and
     * stores it in bitmapCache.
     */
    private final class MapBackgroundTask extends AsyncTask {

        private ImageView backgroundView;
        private ImageView mapImage;
        private String mapUrl;
        /**
         * Placeholders between pipe characters are replaced by the constructor with the map
         * center, marker color, marker position and API key.
         */
        private String mapUrlTemplate = "/maps/api/staticmap?center=|latitude|,|longitude|&zoom=16&size=350x150&markers=color:|marker_color||||marker_latitude|,|marker_longitude|&key=|static_api_key|";
        private LatLng location;

        public MapBackgroundTask(LatLng loc, ImageView mapImageView, ImageView bck) {
            String url = mapUrlTemplate
                    .replace("|latitude|", "" + loc.latitude)
                    .replace("|longitude|", "" + loc.longitude);

            // Masking with 0xFFFFFF drops the alpha byte, so a color of 0xFF3366CC becomes the
            // string 0x3366CC.
            String mapColor = String.format("0x%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.base_color_primary)));
            String colorUrl = url
                    .replace("|marker_color|", String.valueOf(mapColor))
                    .replace("|marker_latitude|", "" + loc.latitude)
                    .replace("|marker_longitude|", "" + loc.longitude)
                    .replace("|static_api_key|", "YOUR_STATIC_MAPS_API_KEY");
            // The path and query are kept relative; the host is joined when the request is signed.
            this.mapUrl = colorUrl;
            this.mapImage = mapImageView;
            this.backgroundView = bck;
            this.location = loc;
        }

        /**
         * Returns null on any exception, including URL, connection and decode errors, after
         * logging it; the connection is always released in the finally block.
         */
        private Bitmap downloadMap() {

            HttpURLConnection connection = null;
            try {
                // AppUtils.signRequest builds the final URL from the host and the relative path
                // before the connection is opened.
                String signedUrl = AppUtils.signRequest("https://maps.googleapis.com", mapUrl);
                URL url = new URL(signedUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap img = BitmapFactory.decodeStream(connection.getInputStream());
                return img;
            } catch (Exception e) {
                Logger.error(getClass().getName(), "GenerateMapBackground(): " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Runs on a background thread; the result is delivered to onPostExecute on the main
            // thread.
            return downloadMap();
        }

        @Override
        protected void onPostExecute(Object param) {
            super.onPostExecute(param);

            // A null result leaves the card's current images untouched and caches nothing.
            Bitmap bitmap = (Bitmap) param;
            if (bitmap != null) {
                backgroundView.setImageResource(R.drawable.map_bg_grey_box);
                bitmapCache.put(this.location, bitmap);
                mapImage.setImageBitmap(bitmap);
            }
        }
    }

}
