/*
 * Shows a timeline card for a pause or resume of location sharing and provides static helpers that
 * store those events. bind takes the row's AlertEvent, loads the full Notification3 using the
 * event's priority value as id, and builds the title and description from the event type. For
 * "pauseReading" it shows the pause length in hours and the pause time, and for "resumetReading"
 * the resume time. The avatar always comes from the account's own device.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.BaseNotification;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card for pausing or resuming location sharing by the current device. The static helpers create
 * the records that these cards display, on this device and, through the notifications sync, on
 * the family's other devices.
 */
public final class PauseResumeCard extends CardViewHolder {

    private ImageView typeIcon;
    private TextView nameDesc;
    private TextView desc;
    private TextView dateTime;
    private ImageView devicePhoto;
    private TextView avatarLetter;

    public PauseResumeCard(final View itemView, final CardsAdapter adapter) {
        super(itemView, adapter);
        this.typeIcon = itemView.findViewById(R.id.ivIconType);
        this.nameDesc = itemView.findViewById(R.id.tvNameDesc);
        this.desc = itemView.findViewById(R.id.tvDesc);
        this.dateTime = itemView.findViewById(R.id.tvDateTime);
        this.devicePhoto = itemView.findViewById(R.id.ivDevicePhoto);
        this.avatarLetter = itemView.findViewById(R.id.tvAvatarLetter);

        typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        typeIcon.setBackgroundResource(R.drawable.bg_white_circle);
    }

    @Override
    public final void bind(final Cursor cursor) {
        try {
            AlertEvent alertEvent = getItem();
            /* ********** Sender Device ********** */
            Device senderDevice = adapter.getAccountStore().getDevice();
            if (senderDevice != null && senderDevice.getDeviceId() != null) {
                Bitmap deviceAvatar = senderDevice.getRoundedAvatar(context);
                if (deviceAvatar == null) {
                    avatarLetter.setVisibility(View.VISIBLE);
                    devicePhoto.setVisibility(View.GONE);
                    String deviceName = senderDevice.getName();
                    avatarLetter.setText(TextUtils.isEmpty(deviceName) ? "Z" : deviceName.substring(0, 1));
                } else {
                    avatarLetter.setVisibility(View.GONE);
                    devicePhoto.setVisibility(View.VISIBLE);
                    devicePhoto.setImageBitmap(deviceAvatar);
                }
            }

            EventRepository eventRepository = EventRepositoryFactory.create(context);
            // The full stored record is loaded because the pause length is only in its JSON
            // payload, not in the AlertEvent.
            Notification3 notification = eventRepository.findById(alertEvent.getPriority());
            JSONObject notificationJson = notification.getJson();

            if (alertEvent.getEventType().equals("pauseReading")) {
                int intPauseSec = 0;
                try {
                    // The pause length is read from payload.sharingLocationPause; if it is missing
                    // or isn't an Integer, the stack trace is printed and intPauseSec stays 0,
                    // which shows as "00".
                    JSONObject payload = (JSONObject) notificationJson.get("payload");
                    intPauseSec = (Integer) payload.get("sharingLocationPause");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Whole hours, zero-padded to two digits: 7200 s gives "02", 5400 s gives "01"
                // because toHours truncates, and 360000 s gives "100".
                String pausePeriod = String.format("%02d", TimeUnit.SECONDS.toHours(intPauseSec));
                String cardDescription = context.getResources().getString(R.string.card_pause_sharing_description);
                // cTime is in Unix seconds, so it is converted to milliseconds for Date and then
                // formatted in the device's short date and time style.
                Date pausedDate = new Date(ApiUtils.secondsToMillis(notification.getCTime()));
                String strpausedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pausedDate);
                cardDescription = cardDescription
                        .replace("|pauseTime|", strpausedDate)
                        .replace("|pausePeriod|", pausePeriod);

                // The pause text is rendered with Html.fromHtml, while the resume text below is
                // set as plain text.
                desc.setText(Html.fromHtml(cardDescription));
                nameDesc.setText(context.getString(R.string.card_pause_sharing_title));

            } else if (alertEvent.getEventType().equals("resumetReading")) {
                Date resumedDate = new Date(ApiUtils.secondsToMillis(notification.getCTime()));
                String strResumedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(resumedDate);
                String cardDescription = context.getResources().getString(R.string.card_resume_sharing_description);
                cardDescription = cardDescription.replace("|resumedTime|", strResumedDate);
                desc.setText(cardDescription);
                nameDesc.setText(context.getString(R.string.card_resume_sharing_title));
            }

            // The card's date line uses the record's timestamp, while the description uses its
            // cTime.
            String dateTimeTxt = AppUtils.formatDateTime(notification.getTimestamp(), false);
            dateTime.setText(dateTimeTxt);

            // The delete action is registered again on every bind, always with the true flag.
            this.setupActions();
            this.refreshControls();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }

    @Override
    public final void setupActions() {
        this.actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
    }

    @Override
    public final void initViews() {

    }

    /**
     * Stores a new pause record stamped with the current time in Unix seconds, queued ("n") for the
     * family as the notifications store queues what goes to the family's other devices
     * (NotificationDao.getNewNotifications). The card above reads that record back.
     */
    public static void sendPause(final Context context, final int duration) {
        Notification3 notification = new Notification3();

        notification.setStatus("n");
        ((BaseNotification) notification).setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        ((BaseNotification) notification).setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        notification.setPriority("normal");
        notification.setPlace("device-timeline");
        // bind's pause branch matches exactly this type string.
        notification.setEventType("pauseReading");
        ((BaseNotification) notification).setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        // The sender is this device, read from the stored "deviceId" setting.
        notification.setSenderDeviceId(SettingsStoreFactory.create(context).getValue("deviceId"));
        // The duration passed by the caller is stored on the notification without conversion.
        notification.setSharingLocationPauseInterval(duration);

        // Saved with insertOrRefresh and true, the same call InvitationCard uses to save
        // decisions.
        EventRepositoryFactory.create(context).insertOrRefresh(notification, true);
    }

    /**
     * Stores a resume record the same way sendPause does, but with type "resumetReading" and no
     * pause interval.
     */
    public static void sendResume(final Context context) {
        Notification3 notification = new Notification3();

        notification.setStatus("n");
        ((BaseNotification) notification).setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        ((BaseNotification) notification).setTimestamp(ApiUtils.toUnixSeconds(Calendar.getInstance()));
        notification.setPriority("normal");
        notification.setPlace("device-timeline");
        // This spelling must stay in step with the string bind checks, or resume cards show no
        // title or description.
        notification.setEventType("resumetReading");
        notification.setSenderDeviceId(SettingsStoreFactory.create(context).getValue("deviceId"));
        ((BaseNotification) notification).setCTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));

        EventRepositoryFactory.create(context).insertOrRefresh(notification, true);
    }
}
