/*
 * Turns an event draft into something the user sees. clear() reads the inherited type and then
 * shows a toast, opens a dialog or web view activity, or builds and posts an Android notification;
 * some types instead cancel or refresh a notification. Most branches post their work to the main
 * looper, so the inherited fields (title, location, description, agendaId, eventId, sender, event,
 * intent) are read when that runnable runs, not when clear() is called. showAvatarPicture renders
 * a sender's avatar into the largeIcon field, which later builder steps attach. Real-time request
 * and in-progress notices re-enter clear() on a timer through a fresh draft until their event
 * expires or changes status.
 */
package com.fenrinia.gpstracking.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.maps.model.LatLng;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.agenda.NoteRecord;
import com.brarinix.fenrinia.api.agenda.Reading;
import com.brarinix.fenrinia.api.events.EventDraft;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;

import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.readings.ReadingServiceFactory;
import com.brarinix.fenrinia.api.location.MessageRelay;
import com.brarinix.fenrinia.api.records.RecordStore;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.general.AppConfigProvider;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.general.ZmMainService;
import com.fenrinia.gpstracking.general.ZmReceiver;
import com.fenrinia.gpstracking.ui.HistoryFragment;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.WebViewActivity;
import com.fenrinia.gpstracking.ui.ZmDialogActivity;
import com.fenrinia.gpstracking.ui.factory.DeviceAvatar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a one-shot handler: its inherited fields are filled in first, as the timer runnables
 * near the end do with setType and then setEvent, and clear() then acts on them. The instance
 * keeps largeIcon between branches, so state left by one call can be read by the next call on the
 * same object.
 */
public class NotificationAction extends EventDraft {

    /**
     * Static switch read only by the two messenger branches; while it is false those branches post
     * nothing, for every instance at once.
     */
    private static boolean showNotifications = true;
    /**
     * Application object used as the Context for system services, resources, string lookups and
     * every Intent and PendingIntent built here.
     */
    ZmApplication app;
    /**
     * Bitmap attached as the notification's large icon. showAvatarPicture overwrites it and some
     * branches overwrite it with a drawable, but no branch resets it to null, so a null check only
     * catches the case where this instance has never produced a bitmap.
     */
    Bitmap largeIcon;
    /**
     * Tap target for the device-added notice; refreshTask is the only code that assigns it.
     */
    PendingIntent resumeIntent;

    public NotificationAction(ZmApplication application) {
        app = application;
    }

    /**
     * Builds the device-added notice from the JSON in eventId and posts it under fixed id 2, so a
     * newer notice replaces one that is still showing. The device-timeline branch of clear()
     * passes it to ZmApplication's task scheduler. The work is posted to the main looper, so the
     * posted runnable checks eventId again when it actually runs.
     */
    Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {

                @Override
                public void run() {

                    // TextUtils.isEmpty already treats null as empty; either case means there is
                    // no event to describe, so nothing is posted.
                    if (!(eventId == null || TextUtils.isEmpty(eventId))) {
                        AlertEvent event;
                        try {
                            // A parse failure returns without logging, so a malformed eventId
                            // silently produces no notice.
                            event = new AlertEvent(app.getApplicationContext(), new JSONObject(eventId));
                        } catch (JSONException e) {
                            return;
                        }

                        // agendaId must be non-null here, because equalsIgnoreCase is called on
                        // it. The match ignores case, so "INVITEACCEPT" also selects the invite
                        // wording.
                        Boolean isInviteAccepted = agendaId.equalsIgnoreCase("inviteAccept");

                        Store store = DeviceManager.getStore(app);
                        Device sourceDevice = store.getByKey(String.valueOf(event.getSenderDeviceId()));

                        // The logged-in device id is parsed as an int, and a non-numeric id throws
                        // NumberFormatException. Its String form is compared with the sender's id
                        // to skip notices about this device's own join: for example, own id 42 and
                        // sender id "42" return here.
                        Integer deviceId = Integer.parseInt(store.getDevice().getDeviceId());
                        // no notification about this device itself
                        if (String.valueOf(deviceId).equals(sourceDevice.getDeviceId())) {
                            return;
                        }
                        new AppConfigProvider();
                        String appName = AppConfigProvider.getConfigForPackage(app.getApplicationContext()).appName;

                        // Renders the sender's avatar into largeIcon before the builder reads it
                        // at setLargeIcon. If rendering fails, the bitmap from an earlier call
                        // stays in place.
                        showAvatarPicture(sourceDevice);

                        Intent callIntent = new Intent(app, Main.class);
                        callIntent.putExtra("forceOnResume", true);
                        resumeIntent = PendingIntent.getActivity(
                            app, 0, callIntent,
                            16 | PendingIntent.FLAG_IMMUTABLE);

                        // Starts from the plain device-added text. The invite wording replaces it
                        // only when the agenda is inviteAccept and deviceId does not equal the
                        // sender id; the |string1| placeholder is then filled with the sender's
                        // name.
                        int messageResourceId = R.string.device_added_desc_no_html;
                        if (isInviteAccepted && !deviceId.equals(event.getSenderDeviceId())) {
                            messageResourceId = R.string.device_added_invite_desc_no_html;
                        }

                        String text = app.getString(messageResourceId).replace("|string1|", sourceDevice.getName());
                        long when = System.currentTimeMillis();

                        app.getApplicationContext();
                        NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                            app.NOTIFICATION_SERVICE);

                        // Every notification in this class goes to the channel named by
                        // ZmMainService.CHANNEL_ID.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                        builder.setContentText(text);
                        builder.setContentTitle((CharSequence) appName);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setLargeIcon(largeIcon);
                        builder.setContentIntent(resumeIntent);
                        builder.setWhen(when);
                        builder.setAutoCancel(true);
                        Notification notification = builder.build();

                        // The defaults are OR-ed onto the built notification, so lights, sound and
                        // vibration are added to whatever the builder already set.
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notificationManager.notify(2, notification);

                    }

                }
            });

            // This part runs on the thread that executes the task, right after the post. It
            // repeats the empty and JSON checks, and the Integer.parseInt below can throw on this
            // thread for a non-numeric device id.
            if ((eventId == null || TextUtils.isEmpty(eventId))) {
                return;
            }

            AlertEvent alertEvent;
            try {
                alertEvent = new AlertEvent(app.getApplicationContext(), new JSONObject(eventId));
            } catch (JSONException e) {
                return;
            }
            Boolean isInviteAccepted = agendaId.equalsIgnoreCase("inviteAccept");

            Store store = DeviceManager.getStore(app);
            store.getByKey(String.valueOf(alertEvent.getSenderDeviceId()));

            Integer deviceId = Integer.parseInt(store.getDevice().getDeviceId());
        }

    };

    /**
     * Dispatches on type, ignoring case. A null type returns at once, and an unrecognised type
     * only logs a warning. The toast, dialog, webview, notification, messenger, timeline,
     * appnotification and panic branches post their work to a Looper; family-permission,
     * device-join-perrmission, cancel-gps and the real-time branches build and post on the calling
     * thread.
     */
    @Override
    public final void clear() {
        if (type == null) {
            return;
        }

        if (type.equalsIgnoreCase("device-toast")) {
            // toast message to user
            Logger.debug(this.getClass().getName(), "toastMessage(): entrou no toast");
            // Posting to the main looper lets clear() be called from a thread without a Looper,
            // which a Toast needs. The toast text is the title field.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(
                        app.getApplicationContext(),
                        title,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else if (type.equalsIgnoreCase("device-dialog")) {
            // message to user
            Logger.debug(this.getClass().getName(), "ShowMessageAction: entrou no dialog");
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
                    // application object, not on an Activity. In this branch location supplies the
                    // dialog heading and title supplies its message.
                    Intent intent = new Intent(app, ZmDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(ZmDialogActivity.titleText, location);
                    intent.putExtra(ZmDialogActivity.messageText, title);
                    app.startActivity(intent);
                }
            });

        } else if (type.equalsIgnoreCase("device-webview")) {
            // webview message to user
            Logger.debug(this.getClass().getName(), "webviewMessage(): entrou no webview");
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    // description carries the page address, passed to WebViewActivity under the
                    // "url" extra.
                    Intent intent = new Intent(app, WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", description);
                    app.startActivity(intent);
                }
            });

        } else if (type.equalsIgnoreCase("device-notification")) {
            // notification message to user
            Logger.debug(this.getClass().getName(), "notificationWebMessage(): entrou no notification");
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {

                    app.getApplicationContext();
                    NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                        app.NOTIFICATION_SERVICE);

                    CharSequence tickerText = app.getString(R.string.app_name);
                    long when = System.currentTimeMillis();
                    Notification notification = new Notification(R.mipmap.launcher, tickerText, when);

                    // A tap on this notice opens WebViewActivity with description as its "url"
                    // extra.
                    Intent intent = new Intent(app, WebViewActivity.class);
                    intent.putExtra("url", description);
                    PendingIntent contentIntent = PendingIntent.getActivity(
                        app, 0, intent,
                        16 | PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                    builder.setContentIntent(contentIntent);
                    builder.setSmallIcon(R.mipmap.launcher);
                    builder.setTicker(location);
                    builder.setWhen(0L);
                    builder.setAutoCancel(true);
                    builder.setContentTitle((CharSequence) location);
                    builder.setContentText(title);
                    notification = builder.build();

                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Id 1 is also used by the new-messenger, debug and default app-notification
                    // notices, so whichever is posted last replaces the others.
                    notificationManager.notify(1, notification);

                }
            });

        } else if (type.equalsIgnoreCase("device-new-messenger")) {

            // The check runs before anything is posted: while the switch is off or the app's
            // activity is visible, chat messages raise no notice.
            if (!showNotifications || ZmApplication.isActivityVisible()) {
                Logger.debug(this.getClass().getName(), "messengerNotification():showMessageNotification =  false, returning");
                return;
            }
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {

                    NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                        app.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                    builder.setContentText(title);

                    // location doubles as the notification heading. When it is null, the app name
                    // is used instead.
                    String notificationTitle = location;
                    if (notificationTitle == null) {
                        notificationTitle = app.getString(R.string.app_name);
                    }
                    builder.setContentTitle((CharSequence) notificationTitle);

                    builder.setSmallIcon(R.drawable.icon_inverse);
                    builder.setColor(
                        androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                    builder.setWhen(System.currentTimeMillis());

                    // avatar
                    showAvatarPicture(sender);
                    if (largeIcon == null) {
                        largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_tl_status);
                    }
                    builder.setLargeIcon(largeIcon);

                    Intent startIntent = new Intent(app, Main.class);
                    startIntent.setAction(Intent.ACTION_MAIN);
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startIntent.putExtra("goToChatScreen", true);

                    // Request code 315 with FLAG_ONE_SHOT: the tap opens Main with goToChatScreen
                    // set, and the PendingIntent can fire only once. The stacked-messenger, sms
                    // and panic branches also pass request code 315.
                    PendingIntent pendingIntent = PendingIntent.getActivity(app, 315, startIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);

                    Notification notification = builder.build();

                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    // flags is assigned rather than OR-ed, so after this line FLAG_AUTO_CANCEL is
                    // the only bit left in flags.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify(1, notification);
                }
            });

        } else if (type.equalsIgnoreCase("device-new-stacked-messenger")) {

            // Posts only when the switch is on and either the activity is hidden or the location
            // state differs from 17. The runnable waits 1000 ms before reading the record store.
            if (showNotifications && (!ZmApplication.isActivityVisible() ||
                app.getLocationState() != 17)) {
                Handler h = new Handler(Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecordStore recordStore = RecordStoreFactory.create(app);
                        // Nothing is posted when the store reports no unsent records or returns an
                        // empty list.
                        int unSyncredMessages = recordStore.getUnsentCount();
                        if (unSyncredMessages <= 0) {
                            return;
                        }
                        final List<FamilyMessage> messages = recordStore.getRecords();
                        if (messages != null && messages.size() <= 0) {
                            return;
                        }

                        NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                            app.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                        builder.setContentText(title);

                        String notificationTitle = location;
                        if (notificationTitle == null) {
                            notificationTitle = app.getString(R.string.app_name);
                        }
                        builder.setContentTitle((CharSequence) notificationTitle);

                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setWhen(System.currentTimeMillis());

                        // avatar
                        boolean isTheSameDevice = true;
                        // Messages count as coming from one sender when every getDeviceIdFrom
                        // matches the first message's id, ignoring case. For example, "a1" and
                        // "A1" count as one sender, while "a1" and "b2" break the loop and count
                        // as two.
                        String lastDeviceId = messages.get(0).getDeviceIdFrom();
                        for (FamilyMessage msg : messages) {
                            if (!lastDeviceId.equalsIgnoreCase(msg.getDeviceIdFrom())) {
                                isTheSameDevice = false;
                                break;
                            }
                        }
                        // With a single sender, that device's avatar and label head the notice.
                        // With mixed senders, largeIcon is overwritten with the family avatar
                        // drawable every time.
                        if (isTheSameDevice) {
                            Store store = DeviceManager.getStore(app.getApplicationContext());
                            Device deviceSender = store.getByKey(String.valueOf(lastDeviceId));
                            showAvatarPicture(deviceSender);
                            builder.setContentTitle(deviceSender.getLabel(app.getApplicationContext()));
                            if (largeIcon == null) {
                                largeIcon = BitmapFactory.decodeResource(
                                    app.getResources(),
                                    R.drawable.ic_tl_status);
                            }
                            builder.setLargeIcon(largeIcon);
                        } else {
                            largeIcon = BitmapFactory.decodeResource(
                                app.getResources(),
                                R.drawable.all_family_avatar_orange_background);

                            builder.setLargeIcon(largeIcon);
                        }

                        Intent startIntent = new Intent(app, Main.class);
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startIntent.putExtra("goToChatScreen", true);
                        PendingIntent pendingIntent = PendingIntent.getActivity(app, 315, startIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        builder.setContentIntent(pendingIntent);
                        builder.setAutoCancel(true);

                        Store dm = DeviceManager.getStore(app);

                        // The collapsed text and the summary both read as the count, a space and
                        // the chat prefix string; three messages give "3 " followed by the prefix.
                        builder.setContentText(
                            messages.size() + " " + app.getResources().getString(R.string.notification_chat_prefix));
                        NotificationCompat.InboxStyle bigText = new NotificationCompat.InboxStyle();
                        bigText.setBigContentTitle(notificationTitle);
                        // Adds one inbox line per message in the form "name: message". Each sender
                        // is looked up by id in the device store, so an id missing from the store
                        // must still return a Device.
                        for (FamilyMessage message : messages) {
                            String senderId = message.getDeviceIdFrom();
                            Device deviceSender = dm.getByKey(String.valueOf(senderId));
                            bigText.addLine(deviceSender.getName() + ": " + message.getMessage());
                        }
                        bigText.setSummaryText(
                            messages.size() + " " + app.getResources().getString(R.string.notification_chat_prefix));

                        builder.setStyle(bigText);
                        builder.setPriority(1);

                        Notification notification = builder.build();

                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // Id 7 is used only by this branch, so each update replaces the previous
                        // stacked summary instead of adding another notice.
                        notificationManager.notify(7, notification);

                    }
                }, 1000);
            }

        } else if (type.equalsIgnoreCase("device-timeline")) {

            // agendaId must be non-null here. new Handler() with no argument binds to the calling
            // thread's Looper, so this branch needs clear() to be called on a thread that has one.
            if (agendaId.equalsIgnoreCase("newDeviceIn") ||
                agendaId.equalsIgnoreCase("inviteAccept")) {
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        Store store = DeviceManager.getStore(app);

                        // refreshTask is handed to cancelTask before scheduleTask, and the store's
                        // clearAll runs only after both calls, inside the posted runnable.
                        ZmApplication.cancelTask(refreshTask);
                        ZmApplication.scheduleTask(refreshTask);

                        store.clearAll();

                    }
                });
            } else if (agendaId.equalsIgnoreCase("callsArrived")) {
                // A "callsAppNotification" setting of "no" (any case), or an open call-history
                // screen, suppresses call notices. A missing setting lets them through.
                String showCallsMessage = SettingsStoreFactory.create(app).getValue("callsAppNotification");

                if ((showCallsMessage != null && showCallsMessage.equalsIgnoreCase("no")) ||
                    HistoryFragment.callsHistoryShown) {
                    Logger.debug(
                        this.getClass().getName(),
                        "messengerNotification():showMessageNotification =  false, returning");
                    return;
                }

                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                            app.NOTIFICATION_SERVICE);

                        if (TextUtils.isEmpty(eventId)) {
                            return;
                        }

                        Context context = app.getApplicationContext();
                        // Overwrites the inherited title field. The default is the received text;
                        // "outcoming" switches it to the made text and "missed" to the missed
                        // text. If the JSON parse fails, title keeps the received text with
                        // |device_name| still in it. sender must be non-null for the replace.
                        title = context.getString(R.string.notification_call_received);

                        try {
                            AlertEvent event = new AlertEvent(app.getApplicationContext(), new JSONObject(eventId));
                            String eventWay = event.getEventWay();
                            if (eventWay.equalsIgnoreCase("outcoming")) {
                                title = context.getString(R.string.notification_call_made);
                            } else if (eventWay.equalsIgnoreCase("missed")) {
                                title = context.getString(R.string.notification_call_missed);
                            }
                            title = title.replace("|device_name|", sender.getName());
                        } catch (JSONException e) {
                            Logger.error(NotificationAction.class.getSimpleName(), "Error to load json from call message");
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                        builder.setContentText(title);

                        String notificationTitle = location;
                        if (notificationTitle == null) {
                            notificationTitle = app.getString(R.string.app_name);
                        }
                        builder.setContentTitle((CharSequence) notificationTitle);

                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setWhen(System.currentTimeMillis());

                        showAvatarPicture(sender);

                        if (largeIcon == null) {
                            largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_tl_status);
                        }
                        builder.setLargeIcon(largeIcon);

                        Intent startIntent = new Intent(app, Main.class);
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startIntent.putExtra("goToCallsHistory", true);

                        // Request code 400 with FLAG_UPDATE_CURRENT: every call notice shares one
                        // PendingIntent whose extras are refreshed each time. The same
                        // PendingIntent serves both the tap and the "more info" action.
                        int requestCode = 400;

                        PendingIntent pendingIntent = PendingIntent.getActivity(
                            app, requestCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.setContentIntent(pendingIntent);
                        builder.addAction(
                            R.drawable.ic_info_outline_white_24dp,
                            context.getString(R.string.more_info),
                            pendingIntent);
                        builder.setAutoCancel(true);

                        Notification notification = builder.build();

                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // each call gets its own notification id
                        int notificationId = ApiUtils.toUnixSeconds(Calendar.getInstance());
                        // The id is Unix seconds, so two calls in the same second get the same id
                        // and the second replaces the first. The id is also recorded in
                        // HistoryFragment.callNotificationIds before it is posted.
                        HistoryFragment.callNotificationIds.add(notificationId);
                        notificationManager.notify(notificationId, notification);
                    }
                });

            } else if (agendaId.equalsIgnoreCase("smsArrived")) {
                SettingsStoreFactory.create(app);

                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                            app.NOTIFICATION_SERVICE);

                        if (TextUtils.isEmpty(eventId)) {
                            return;
                        }

                        Context context = app.getApplicationContext();
                        // SMS notices use the received text by default; only an "outcoming" way
                        // switches it to the sent text.
                        title = context.getString(R.string.notification_sms_received);

                        try {
                            AlertEvent event = new AlertEvent(app.getApplicationContext(), new JSONObject(eventId));
                            String eventWay = event.getEventWay();
                            if (eventWay.equalsIgnoreCase("outcoming")) {
                                title = context.getString(R.string.notification_sms_sent);
                            }
                            title = title.replace("|device_name|", sender.getName());
                        } catch (JSONException e) {
                            Logger.error(NotificationAction.class.getSimpleName(), "Error to load json from sms message");
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                        builder.setContentText(title);
                        String notificationTitle = location;
                        if (notificationTitle == null) {
                            notificationTitle = app.getString(R.string.app_name);
                        }
                        builder.setContentTitle((CharSequence) notificationTitle);

                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setWhen(System.currentTimeMillis());

                        showAvatarPicture(sender);

                        if (largeIcon == null) {
                            // Falls back to the sms drawable, not the status one, when no avatar
                            // bitmap exists yet.
                            largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_tl_sms);
                        }
                        builder.setLargeIcon(largeIcon);

                        Intent startIntent = new Intent(app, Main.class);
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startIntent.putExtra("goToSmsHistory", true);

                        // Unlike call notices, sms notices pass request code 315, the same code
                        // the chat and panic intents use.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                            app, 315, startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        builder.setContentIntent(pendingIntent);
                        builder.addAction(
                            R.drawable.ic_info_outline_white_24dp,
                            context.getString(R.string.more_info),
                            pendingIntent);
                        builder.setAutoCancel(true);

                        Notification notification = builder.build();

                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // each sms gets its own notification id
                        int notificationId = ApiUtils.toUnixSeconds(Calendar.getInstance());
                        // As with calls, the id is in seconds and is recorded in
                        // HistoryFragment.smsNotificationIds; two sms in the same second share one
                        // notification.
                        HistoryFragment.smsNotificationIds.add(notificationId);
                        notificationManager.notify(notificationId, notification);
                    }
                });
            }

        } else if (type.equalsIgnoreCase("device-appnotification")) {
            // notification message to user
            Logger.debug(this.getClass().getName(), "statusBarNotification(): entrou no notification");

            // GPS status gate. A missing "gpsChangesNotification" setting counts as "yes". The
            // notice is dropped only on an admin or parent device whose setting is not exactly
            // "yes": an admin with "no" returns here, while a non-admin with "no" still gets the
            // notice.
            if (isGpsStatusNotification()) {
                Context newContext = app.getApplicationContext();
                Device device = DeviceManager.getInstance(newContext).getDevice();
                String isShowGpsNotification = SettingsStoreFactory.create(newContext).getValue("gpsChangesNotification");
                if (isShowGpsNotification == null) {
                    isShowGpsNotification = "yes";
                }
                boolean isShowCallActions = device.isAdminOrParent() && !isShowGpsNotification.equals("yes") ?
                    false :
                    true;

                if (!isShowCallActions) {
                    return;
                }
            }

            // Posted to the main looper on every path below. It picks the notification id and
            // content by agendaId, checking in this order: GPS status, debug, check-in, agenda,
            // note, then everything else.
            final Runnable backgroundThread = new Runnable() {

                @Override
                public void run() {

                    Context context = app.getApplicationContext();
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

                    Notification notification = null;

                    CharSequence tickerText = title;
                    long when = System.currentTimeMillis();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ZmMainService.CHANNEL_ID);

                    // build large icon
                    largeIcon = BitmapFactory.decodeResource(app.getResources(), R.mipmap.launcher);
                    builder.setLargeIcon(largeIcon);

                    int id;
                    // A tap target is added only when the caller set intent. Its request code
                    // comes from the intent with its extras, so that each notice (each agenda
                    // reminder) keeps its own target instead of the first one's.
                    if (intent != null) {
                        builder.setContentIntent(PendingIntent.getActivity(app.getApplicationContext(), intent.toUri(0).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE));
                    }

                    if (isGpsStatusNotification()) {

                        // Id 8 is the fixed GPS slot and the id that the
                        // device-cancel-gps-notification branch cancels. setOngoing keeps the
                        // notice from being swiped away.
                        id = 8;
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(tickerText);
                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(tickerText);
                        builder.setTicker(tickerText);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setStyle(bigTextStyle);
                        builder.setDefaults(5);
                        builder.setWhen(when);

                        // add action buttons to the notification (only to admin devices)
                        if (DeviceManager.getInstance(app.getApplicationContext()).getDevice().isAdminOrParent()) {
                            ZmReceiver.initActionNames(context);
                            // The action button (yes)
                            int yesRequestCode = 123;
                            Intent acceptCall = new Intent().setPackage(app.getPackageName());
                            acceptCall.setAction(
                                com.brarinix.fenrinia.api.dataAcquirer.ZmReceiver.stopGpsNotificationAction);
                            PendingIntent acceptCallPending = PendingIntent.getBroadcast(
                                context, yesRequestCode, acceptCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            String yesLabel = app.getString(R.string.gps_off_yes_answer);
                            builder.addAction(
                                R.drawable.ic_checkmark,
                                yesLabel,
                                acceptCallPending);

                            // The action button (no)
                            int noRequestCode = 124;
                            Intent rejectCall = new Intent().setPackage(app.getPackageName());
                            rejectCall.setAction(
                                com.brarinix.fenrinia.api.dataAcquirer.ZmReceiver.stopGpsNotificationIntent);
                            PendingIntent rejectCallPending = PendingIntent.getBroadcast(
                                context, noRequestCode, rejectCall, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            String noLabel = app.getString(R.string.gps_off_no_answer);
                            builder.addAction(R.drawable.ic_cross, noLabel, rejectCallPending);

                            app.getString(R.string.gps_off_parent_notification);
                        }
                    } else if (isDebugNotification()) {
                        // A debug notice first removes every notification this app is showing,
                        // then posts under id 1.
                        mNotificationManager.cancelAll();
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        id = 1;
                        bigTextStyle.bigText(tickerText);
                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(tickerText);
                        builder.setTicker(tickerText);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setWhen(when);
                        builder.setStyle(bigTextStyle);
                        builder.setDefaults(5);
                    } else if (agendaId != null && (
                        agendaId.equals("checkinStatusNotificationSuccess") ||
                            agendaId.equals("checkinStatusNotificationFail")
                    )) {
                        // Check-in notices use id 9. On the success path the builder is handed to
                        // PictureStyleMapTask, which posts under that same id.
                        id = 9;
                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(tickerText);
                        builder.setTicker(tickerText);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setWhen(when);
                        builder.setDefaults(5);
                        builder.setAutoCancel(true);
                        // avatar
                        showAvatarPicture(sender);
                        if (largeIcon != null) {
                            builder.setLargeIcon(largeIcon);
                        }

                        if (agendaId.equals("checkinStatusNotificationSuccess")) {
                            // The sender's last reading gives the map centre, and it must be
                            // non-null. The return skips the vibration and notify steps at the end
                            // of this runnable, so the success notice appears only after the map
                            // download finishes or fails.
                            Reading reading = ReadingServiceFactory.create(app.getApplicationContext())
                                .getLastReading(sender.getDeviceId());
                            LatLng latlng = new LatLng(
                                reading.getLocation().getLatitude(), reading.getLocation().getLongitude());
                            new PictureStyleMapTask(latlng, builder).execute(new String[0]);
                            return;

                        } else {
                            NotificationCompat.BigTextStyle bigTextStyle2 = new NotificationCompat.BigTextStyle();
                            bigTextStyle2.bigText(tickerText);
                        }

                    } else if (agendaId != null && agendaId.equals("agendaNotification")) {
                        // Agenda reminders take the current Unix second as their id, so reminders
                        // fired in different seconds stack instead of replacing each other. Their
                        // tap target is the intent set above.
                        id = ApiUtils.toUnixSeconds(Calendar.getInstance());
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                        bigTextStyle.bigText(tickerText);

                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(tickerText);
                        builder.setTicker(tickerText);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setWhen(when);
                        builder.setStyle(bigTextStyle);
                        builder.setDefaults(5);
                        builder.setAutoCancel(true);

                    } else if (agendaId != null && agendaId.equals("createNote")) {
                        JSONObject json = new JSONObject();
                        ApiUtils.toUnixSeconds(Calendar.getInstance());
                        String noteKey = null;

                        try {
                            // noteKey is read from the eventId JSON. A parse failure is ignored
                            // and leaves noteKey null, which is then passed to findByKey.
                            json = new JSONObject(eventId);
                            noteKey = json.getString("noteKey");
                        } catch (JSONException ignored) {

                        }

                        Store deviceManager = DeviceManager.getStore(context);
                        NoteRecord note = com.brarinix.fenrinia.api.notes.RecordStoreFactory.create(context).findByKey(noteKey);
                        String deviceId = SettingsStoreFactory.create(context).getValue("deviceId");

                        // Nothing is shown unless the note has a positive id, is active, and lists
                        // this device's id (taken from the "deviceId" setting) among its devices.
                        boolean next = note.getId() > 0;

                        if ((!next || !note.isActive()) || !note.getDevices().contains(deviceId)) {
                            return;
                        }

                        // createdAt is treated as milliseconds: dividing by 1000 and casting gives
                        // seconds, so 5,000 ms becomes id 5. The same note therefore always maps
                        // to the same id, replaces its earlier notice, and reuses that id as its
                        // PendingIntent request code.
                        id = (int) (note.getCreatedAt() / 1000);
                        // build title with the creator's name and note description
                        Long senderId = 0L;
                        String name = null;

                        Long lastDeviceId = note.getIdCreator();
                        // The creator is looked up only for a non-null, non-negative id. A name is
                        // taken only when the found device has a non-empty id.
                        if (lastDeviceId != null && lastDeviceId >= 0) {
                            Device deviceSender = deviceManager.getByKey(String.valueOf(lastDeviceId));
                            if (deviceSender != null && !TextUtils.isEmpty(deviceSender.getDeviceId())) {
                                name = deviceSender.getName();
                            }
                            showAvatarPicture(deviceSender);
                            if (largeIcon != null) {
                                builder.setLargeIcon(largeIcon);
                            }
                        }

                        String titlePattern = context.getString(R.string.note_card_note_created_by);
                        // The title becomes the "created by" pattern with the creator's name, or
                        // the generic created text when no name was found. It is written into the
                        // inherited location field.
                        if (name != null) {
                            location = titlePattern.replace("|deviceName|", name);
                        } else {
                            location = context.getString(R.string.note_card_note_created);
                        }

                        String noteDescription = note.getProperty("description");
                        Intent startIntent = new Intent(app, Main.class);
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startIntent.putExtra("goToNoteDetails", true);
                        startIntent.putExtra("noteKey", noteKey);
                        PendingIntent pendingIntent = PendingIntent.getActivity(app, id, startIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(pendingIntent);

                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(noteDescription);

                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(noteDescription);
                        builder.setTicker(noteDescription);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setWhen(when);
                        builder.setStyle(bigTextStyle);
                        builder.setDefaults(5);
                        builder.setAutoCancel(true);

                    } else {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        // Any other agenda falls to id 1, sharing that slot with the debug, web
                        // notification and messenger notices.
                        id = 1;
                        bigTextStyle.bigText(tickerText);
                        builder.setContentTitle((CharSequence) location);
                        builder.setContentText(tickerText);
                        builder.setTicker(tickerText);
                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setOngoing(true);
                        builder.setWhen(when);
                        builder.setStyle(bigTextStyle);
                        builder.setDefaults(5);
                    }

                    // The pattern alternates off and on durations in milliseconds: wait 0, vibrate
                    // 200, pause 50, vibrate 200.
                    long[] vibrate = new long[]{0, 200, 50, 200};

                    builder.setVibrate(vibrate);
                    notification = builder.build();
                    mNotificationManager.notify(id, notification);

                }
            };

            Handler h = new Handler(Looper.getMainLooper());

            // All three paths post the same runnable to the main looper.
            if (isGpsStatusNotification()) {
                h.post(backgroundThread);
            } else if (isDebugNotification()) {
                h.post(backgroundThread);
            } else {
                h.post(backgroundThread);
            }

        } else if (type.equalsIgnoreCase("family-permission")) {

            // Requires event to be set. samedevice is true when the logged-in device id equals the
            // requester's id, ignoring case, which tells a request from this device apart from one
            // this device must answer.
            if (event != null) {
                Store store = DeviceManager.getStore(app);
                Device loggedDevice = store.getDevice();
                Device deviceRequest = store.getByKey(event.getSenderDeviceId());
                Context appContext = app.getApplicationContext();

                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(appContext);

                boolean samedevice = loggedDevice.getDeviceId().equalsIgnoreCase(deviceRequest.getDeviceId());

                // The request's state ("p", "a", "d") and the permission asked for (its message).
                String status = event.getStatusPermission();
                String permission = event.getMessage();

                long when = System.currentTimeMillis();

                NotificationCompat.Builder builderRequest = new NotificationCompat.Builder(appContext, ZmMainService.CHANNEL_ID);
                String title = "";
                String text = "";

                Intent startIntent;
                if (!samedevice) { // another device is requesting a permission
                    if (status.equalsIgnoreCase("p")) {
                        ZmReceiver.initActionNames(appContext);

                        Intent acceptRequest = new Intent().setPackage(app.getPackageName());
                        // The event row id travels as notificationIdExtra so the receiver can tell
                        // which request was answered. The request code is the current milliseconds
                        // truncated to int, so each posting gets new PendingIntents instead of
                        // updating earlier ones.
                        Long notificationId = event.getRowId();
                        acceptRequest.setAction(ZmReceiver.allowFamilyAction);
                        acceptRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                        PendingIntent acceptRequestPending =
                            PendingIntent.getBroadcast(appContext, (int) System.currentTimeMillis(), acceptRequest,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        String yesButton = app.getString(R.string.grant);
                        builderRequest.addAction(
                            R.drawable.ic_checkmark,
                            yesButton,
                            acceptRequestPending);

                        Intent rejetRequest = new Intent().setPackage(app.getPackageName());
                        rejetRequest.setAction(ZmReceiver.declineFamilyAction);
                        rejetRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                        PendingIntent rejectRequestPending = PendingIntent.getBroadcast(
                            appContext, (int) System.currentTimeMillis(), rejetRequest,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
                        String noButton = app.getString(R.string.decline);
                        builderRequest.addAction(R.drawable.ic_cross, noButton, rejectRequestPending);

                        // The text fills |permission| with the event message and |device| with the
                        // requester's name.
                        title = appContext.getString(R.string.not_title_pending_permission);
                        text = appContext.getString(R.string.not_desc_pending_permission);
                        text = text.replace("|permission|", permission);
                        text = text.replace("|device|", deviceRequest.getName());

                        if (!TextUtils.isEmpty(event.getSenderDeviceId())) {
                            Device sender = store.getByKey(event.getSenderDeviceId());
                            showAvatarPicture(sender);
                        }

                    } else { // cancels the pending request notification
                        // A non-pending status from another device means the request was settled.
                        // The pending notice is cancelled under the id used when it was posted,
                        // and the method returns before building anything.
                        try {
                            JSONObject json = event.getJson();
                            // Drops the first five characters of "foreignIds" and parses the rest
                            // as an int. The posting step at the end uses the same derivation, so
                            // this cancel targets the same slot.
                            String notificationId = json.getString("foreignIds").substring(5);
                            int pendingNotificationId = Integer.valueOf(notificationId);
                            mNotificationManager.cancel(pendingNotificationId);
                            return;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (status.equalsIgnoreCase("a") || status.equalsIgnoreCase("d")) { // reply notification for the same device

                    if (status.equalsIgnoreCase("a")) {
                        title = appContext.getString(R.string.not_title_permission_granted);
                        text = appContext.getString(R.string.not_desc_permission_granted);
                        text = text.replace("|permission|", permission);
                    } else {
                        title = appContext.getString(R.string.not_title_permission_denied);
                        text = appContext.getString(R.string.not_desc_permission_denied);
                        text = text.replace("|permission|", permission);
                    }
                    if (!TextUtils.isEmpty(event.getDeviceIdReplied())) {
                        Device sender = store.getByKey(event.getDeviceIdReplied());
                        showAvatarPicture(sender);
                    }

                } else { // nothing to show for this status on the requesting device
                    return;
                }

                // Request code 205 with FLAG_ONE_SHOT: the tap opens Main on the family permission
                // screen once.
                startIntent = new Intent(app, Main.class);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.putExtra("goToFamilyPermission", true);
                int requestCode = 205;
                PendingIntent startAppIntent = PendingIntent.getActivity(
                    app, requestCode, startIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                builderRequest.setContentIntent(startAppIntent);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(text);

                builderRequest.setTicker(text);
                builderRequest.setContentTitle((CharSequence) title);
                builderRequest.setContentText(text);
                builderRequest.setSmallIcon(R.drawable.icon_inverse);
                builderRequest.setColor(
                    androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                builderRequest.setOngoing(true);
                builderRequest.setAutoCancel(true);
                builderRequest.setStyle(bigTextStyle);
                builderRequest.setPriority(1);
                if (largeIcon != null) {
                    builderRequest.setLargeIcon(largeIcon);
                }
                builderRequest.setDefaults(-1);

                builderRequest.setWhen(when);

                long[] vibrate = new long[4];
                vibrate[0] = 0;
                vibrate[1] = 200;
                vibrate[2] = 50;
                vibrate[3] = 200;

                builderRequest.setVibrate(vibrate);
                Notification notification = builderRequest.build();
                // The notice is posted under the id derived from foreignIds. If that JSON lookup
                // fails, the error is printed and nothing is posted, even though the notification
                // was already built.
                try {
                    JSONObject json = event.getJson();
                    String id = json.getString("foreignIds").substring(5);
                    int pendingNotificationId = Integer.valueOf(id);
                    mNotificationManager.notify(pendingNotificationId, notification);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (type.equalsIgnoreCase("device-join-perrmission")) {

            // Requires event to be set. Accept and decline are package-limited broadcasts that
            // carry the event row id, with millisecond-based request codes as in the
            // family-permission branch.
            if (event != null) {
                Store store = DeviceManager.getStore(app);
                Device deviceRequest = store.getByKey(event.getSenderDeviceId());
                Context appContext = app.getApplicationContext();
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(appContext);
                long when = System.currentTimeMillis();
                NotificationCompat.Builder builderRequest = new NotificationCompat.Builder(appContext, ZmMainService.CHANNEL_ID);

                Intent acceptRequest = new Intent().setPackage(app.getPackageName());
                Long notificationId = event.getRowId();
                ZmReceiver.initActionNames(appContext);
                acceptRequest.setAction(ZmReceiver.allowDeviceJoinAction);
                acceptRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                PendingIntent acceptRequestPending =
                    PendingIntent
                        .getBroadcast(
                            appContext,
                            (int) System.currentTimeMillis(),
                            acceptRequest,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builderRequest.addAction(R.drawable.ic_checkmark, app.getString(R.string.grant), acceptRequestPending);

                Intent rejetRequest = new Intent().setPackage(app.getPackageName());
                rejetRequest.setAction(ZmReceiver.declineDeviceJoinAction);
                rejetRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                PendingIntent rejectRequestPending =
                    PendingIntent
                        .getBroadcast(
                            appContext,
                            (int) System.currentTimeMillis(),
                            rejetRequest,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builderRequest.addAction(R.drawable.ic_cross, app.getString(R.string.decline), rejectRequestPending);

                String title = appContext.getString(R.string.card_join_permission_title);
                String text = appContext.getString(R.string.card_join_permission_desc);
                // |device_name| is filled with the requester's name, so the sender id must resolve
                // to a Device.
                text = text.replace("|device_name|", deviceRequest.getName());

                if (!TextUtils.isEmpty(event.getSenderDeviceId())) {
                    Device sender = store.getByKey(event.getSenderDeviceId());
                    showAvatarPicture(sender);
                }

                Intent startIntent = new Intent(app, Main.class);
                startIntent.setAction(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                int requestCode = 205;
                PendingIntent startAppIntent =
                    PendingIntent.getActivity(app, requestCode, startIntent, 1048576 | PendingIntent.FLAG_IMMUTABLE);

                builderRequest.setContentIntent(startAppIntent);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(text);
                builderRequest.setTicker(text);
                builderRequest.setContentTitle((CharSequence) title);
                builderRequest.setContentText(text);

                builderRequest.setSmallIcon(R.drawable.icon_inverse);
                builderRequest
                    .setColor(androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                builderRequest.setOngoing(true);
                builderRequest.setAutoCancel(true);
                builderRequest.setStyle(bigTextStyle);
                if (largeIcon != null) {
                    builderRequest.setLargeIcon(largeIcon);
                }

                builderRequest.setDefaults(-1);

                builderRequest.setWhen(when);

                long[] vibrate = new long[4];
                vibrate[0] = 0;
                vibrate[1] = 200;
                vibrate[2] = 50;
                vibrate[3] = 200;

                builderRequest.setVibrate(vibrate);
                Notification notification = builderRequest.build();

                // The id comes from the event, so a later notice for the same request replaces
                // this one.
                mNotificationManager.notify(event.getNotificationId(), notification);

            }
        } else if (type.equalsIgnoreCase("device-panic")) {
            // Panic notices put the title field in the body under a fixed panic heading. They are
            // posted under the event's notification id, so one notice is kept per event.
            if (event != null) {
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, ZmMainService.CHANNEL_ID);
                        builder.setContentText(title);
                        builder.setContentTitle((CharSequence) app.getString(R.string.panic));

                        builder.setSmallIcon(R.drawable.icon_inverse);
                        builder.setColor(
                            androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                        builder.setWhen(System.currentTimeMillis());

                        showAvatarPicture(sender);
                        if (largeIcon == null) {
                            largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_tl_status);
                        }
                        builder.setLargeIcon(largeIcon);

                        Intent startIntent = new Intent(app, Main.class);
                        startIntent.setAction(Intent.ACTION_MAIN);
                        startIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        PendingIntent pendingIntent = PendingIntent.getActivity(
                            app, 315, startIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(pendingIntent);
                        builder.setAutoCancel(true);

                        NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                            app.NOTIFICATION_SERVICE);
                        Notification notification = builder.build();

                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.defaults |= Notification.DEFAULT_LIGHTS;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        notificationManager.notify(event.getNotificationId(), notification);
                    }
                });
            }
        } else if (type.equalsIgnoreCase("device-cancel-gps-notification")) {
            // Removes the ongoing GPS notice that the app-notification branch posts under fixed id
            // 8.
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(app);
            mNotificationManager.cancel(8);
        } else if (type.equalsIgnoreCase("real-time-request")) {

            if (event != null) {
                // Both values are in Unix seconds, so their difference is the age of the request
                // in seconds. The request is timed from when it reached this device (its row's
                // timestamp): the sync fetches it up to a minute after the member sent it.
                int createdTime = event.getTimestamp();
                int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
                int timeout = 60;
                // Worked case: with a request stamped 1000, no status time and now at 1045, the
                // age is 45 ≤ 60, so the notice is shown. At 1061 the age is 61 and the notice is
                // withdrawn. Any positive status time also counts as expired. status must be
                // non-null.
                boolean isGoodTime = event.getStatusTime() <= 0 && currentTime - createdTime <= timeout;
                String status = event.getStatus();
                // An accepted ("a") or declined ("d") request withdraws the notice in the same way
                // as a timeout, by handing id 12 to cancelNotification.
                if ((!isGoodTime || status.equalsIgnoreCase("a") ||
                    status.equalsIgnoreCase("d"))) {
                    // remove notification after timeout
                    ZmApplication.cancelNotification(12);
                } else {
                    Store store = DeviceManager.getStore(app);
                    Device deviceRequest = store.getByKey(event.getSenderDeviceId());
                    Context appContext = app.getApplicationContext();

                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(appContext);

                    long when = System.currentTimeMillis();
                    NotificationCompat.Builder builderRequest = new NotificationCompat.Builder(appContext, ZmMainService.CHANNEL_ID);
                    ZmReceiver.initActionNames(appContext);
                    Intent acceptRequest = new Intent().setPackage(app.getPackageName());
                    Long notificationId = event.getRowId();
                    acceptRequest.setAction(ZmReceiver.allowRealTimeAction);
                    acceptRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                    // FLAG_ONE_SHOT lets each answer button fire at most once.
                    PendingIntent acceptRequestPending =
                        PendingIntent
                            .getBroadcast(
                                appContext,
                                (int) System.currentTimeMillis(),
                                acceptRequest,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    Intent rejetRequest = new Intent().setPackage(app.getPackageName());
                    rejetRequest.setAction(ZmReceiver.declineRealTimeAction);
                    rejetRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                    PendingIntent rejectRequestPending =
                        PendingIntent
                            .getBroadcast(
                                appContext,
                                (int) System.currentTimeMillis(),
                                rejetRequest,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    String title = appContext.getString(R.string.child_requested_real_time_title);
                    String text = appContext.getString(R.string.child_requested_real_time_message);
                    text = text.replace("|deviceName|", deviceRequest.getName());

                    if (!TextUtils.isEmpty(event.getSenderDeviceId())) {
                        Device sender = store.getByKey(event.getSenderDeviceId());
                        showAvatarPicture(sender);
                    }

                    Intent startIntent = new Intent(app, Main.class);
                    startIntent.setAction(Intent.ACTION_MAIN);
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    int requestCode = 205;
                    PendingIntent startAppIntent =
                        PendingIntent.getActivity(
                            app, requestCode, startIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(text);
                    builderRequest.setTicker(text);
                    builderRequest.setContentTitle((CharSequence) title);
                    builderRequest.setContentText(text);
                    builderRequest.setSmallIcon(R.drawable.icon_inverse);
                    builderRequest
                        .setColor(androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                    builderRequest.setOngoing(false);
                    builderRequest.setAutoCancel(true);
                    builderRequest.setStyle(bigTextStyle);
                    builderRequest.setPriority(1);
                    if (largeIcon != null) {
                        builderRequest.setLargeIcon(largeIcon);
                    }

                    builderRequest.setDefaults(-1);

                    builderRequest.setWhen(when);
                    builderRequest.addAction(R.drawable.ic_checkmark, app.getString(R.string.grant), acceptRequestPending);
                    builderRequest
                        .addAction(R.drawable.ic_cross, app.getString(R.string.decline), rejectRequestPending);
                    builderRequest.setContentIntent(startAppIntent);
                    // Swiping the notice away sends the decline broadcast, through the same
                    // PendingIntent as the Decline button.
                    builderRequest.setDeleteIntent(rejectRequestPending);

                    long[] vibrate = new long[4];
                    vibrate[0] = 0;
                    vibrate[1] = 200;
                    vibrate[2] = 50;
                    vibrate[3] = 200;

                    builderRequest.setVibrate(vibrate);

                    Notification notification = builderRequest.build();
                    // Fixed id 12 matches the id the expiry path withdraws. Each five-second
                    // recheck reposts into this same slot.
                    mNotificationManager.notify(12, notification);

                    // re-check the request after 5s
                    final long eventRowId = event.getRowId();
                    Handler h2 = new Handler(Looper.getMainLooper());
                    h2.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                EventRepository eventRepository = EventRepositoryFactory.create(ZmApplication.appContext);
                                Notification3 e0 = eventRepository.findById(eventRowId);
                                // Reloads the row by id so that status changes made by the
                                // receiver are seen. A fresh draft from MessageRelay.nextSource
                                // gets setType before setEvent, and only then clear(), since clear
                                // reads both. If the row is gone, event is null, the branch does
                                // nothing and the loop ends.
                                EventDraft eventDraft = MessageRelay.nextSource();
                                eventDraft.setType("real-time-request");
                                eventDraft.setEvent(e0);
                                eventDraft.clear();
                            }
                        }, 5000);

                }
            }
        } else if (type.equalsIgnoreCase("real-time-in-progress")) {
            if (event != null) {
                JSONObject json = event.getJson();

                // start_time and duration are read as seconds. A missing key leaves both at 0, so
                // endTime is 0 and the session counts as ended.
                int currentTime = ApiUtils.toUnixSeconds(Calendar.getInstance());
                int startTime = 0;
                int offset = 0;
                try {
                    startTime = json.getInt("start_time");
                    offset = json.getInt("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                int endTime = startTime + offset;
                String status = event.getStatus();
                // The session is active only while now ≤ endTime and the status is "a" (any case).
                // Otherwise the status "i" is stored through insert and id 13 is withdrawn; no
                // recheck is scheduled on that path, which ends the refresh loop.
                boolean activeNotification = currentTime <= endTime && status.equalsIgnoreCase("a");
                if (!activeNotification) {
                    status = "i";
                    EventRepository eventRepository = EventRepositoryFactory.create(ZmApplication.appContext);
                    event.setStatus(status);
                    eventRepository.insert(event);

                    ZmApplication.cancelNotification(13);
                } else {
                    Context appContext = app.getApplicationContext();
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(appContext);

                    long when = System.currentTimeMillis();
                    NotificationCompat.Builder builderRequest = new NotificationCompat.Builder(appContext, ZmMainService.CHANNEL_ID);
                    ZmReceiver.initActionNames(appContext);
                    Intent acceptRequest = new Intent().setPackage(app.getPackageName());
                    Long notificationId = event.getRowId();
                    acceptRequest.setAction(ZmReceiver.extendRealTimeAction);
                    acceptRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                    PendingIntent acceptRequestPending =
                        PendingIntent
                            .getBroadcast(
                                appContext,
                                (int) System.currentTimeMillis(),
                                acceptRequest,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    Intent startShareSession = new Intent().setPackage(app.getPackageName());
                    startShareSession.setAction(ZmReceiver.linkRealTimeAction);
                    startShareSession.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                    // A tap on the notice sends the link broadcast. Its request code is
                    // millisecond-based with FLAG_UPDATE_CURRENT, so a repeat in the same
                    // millisecond updates the earlier PendingIntent.
                    PendingIntent startShareSessionPending = PendingIntent.getBroadcast(appContext, (int) System.currentTimeMillis(), startShareSession, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intent rejetRequest = new Intent().setPackage(app.getPackageName());
                    rejetRequest.setAction(ZmReceiver.cancelRealTimeAction);
                    rejetRequest.putExtra(ZmReceiver.notificationIdExtra, notificationId);
                    PendingIntent rejectRequestPending =
                        PendingIntent
                            .getBroadcast(
                                appContext,
                                (int) System.currentTimeMillis(),
                                rejetRequest,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                    String title = appContext.getString(R.string.share_public_real_time_notif_title);
                    // Splits the remaining seconds into clock fields: 3725 s gives 1 hour, (3725 %
                    // 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as "01:02:05".
                    int time = endTime - currentTime;
                    int hours = time / 3600;
                    int minutes = (time % 3600) / 60;
                    int seconds = time % 60;

                    // %02d pads to two digits but does not truncate, so 100 hours or more print
                    // with three digits.
                    String timeReaming = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    String description = appContext.getString(R.string.share_public_real_time_notif_description);
                    description = description.replace("|time|", timeReaming);

                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(description);
                    builderRequest.setTicker(description);
                    builderRequest.setContentTitle((CharSequence) title);
                    builderRequest.setContentText(description);
                    builderRequest.setSmallIcon(R.drawable.icon_inverse);
                    builderRequest
                        .setColor(androidx.core.content.ContextCompat.getColor(app.getApplicationContext(), R.color.base_color_primary));
                    builderRequest.setOngoing(false);
                    builderRequest.setAutoCancel(false);
                    builderRequest.setStyle(bigTextStyle);
                    builderRequest.setPriority(-1);
                    if (largeIcon != null) {
                        builderRequest.setLargeIcon(largeIcon);
                    }

                    builderRequest.setWhen(when);
                    builderRequest.setContentIntent(startShareSessionPending);
                    builderRequest
                        .addAction(R.drawable.ic_add_white, app.getString(R.string.share_public_real_time_extend), acceptRequestPending);
                    builderRequest
                        .addAction(R.drawable.ic_remove_white, app.getString(R.string.share_public_real_time_cancel), rejectRequestPending);
                    // Swiping the notice away sends the cancel broadcast, the same PendingIntent
                    // as the cancel button.
                    builderRequest.setDeleteIntent(rejectRequestPending);

                    // remove vibrate and sound
                    Notification notification = builderRequest.build();
                    // Clearing defaults, sound and vibration after build keeps the once-a-second
                    // refresh silent. FLAG_ONGOING_EVENT is OR-ed into the built flags, so the
                    // posted notice carries it even though setOngoing(false) was called.
                    notification.defaults = 0;
                    notification.sound = null;
                    notification.vibrate = null;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;
                    // Fixed id 13 lets each refresh replace the previous countdown instead of
                    // adding a new notice.
                    mNotificationManager.notify(13, notification);

                    // refresh the remaining time after 1s
                    final long eventRowId = event.getRowId();
                    Handler h2 = new Handler(Looper.getMainLooper());
                    h2.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Same re-entry as the request recheck: the row is reloaded, the
                                // type is set before the event, and clear() recomputes the
                                // remaining time or ends the session.
                                EventRepository eventRepository = EventRepositoryFactory.create(ZmApplication.appContext);
                                Notification3 e0 = eventRepository.findById(eventRowId);
                                EventDraft eventDraft = MessageRelay.nextSource();
                                eventDraft.setType("real-time-in-progress");
                                eventDraft.setEvent(e0);
                                eventDraft.clear();
                            }
                        }, 1000);
                }
            }
        } else {
            Logger.warn(
                this.getClass().getName(),
                "Nothing to show for this notification...");
        }

    }

    /**
     * Renders the device's avatar off-screen and copies it into largeIcon. A container and a
     * DeviceAvatar are inflated without a parent, the avatar is bound to the sender and added, and
     * the container is laid out at a 24 dp size and captured through its drawing cache. If either
     * inflation or the cache yields null, the method returns and largeIcon keeps its previous
     * value.
     */
    private void showAvatarPicture(Device sender) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(
            app.LAYOUT_INFLATER_SERVICE);
        FrameLayout avatarPictureContainerLayout = (FrameLayout) inflater.inflate(
            R.layout.device_avatar_notification_picture,
            null);
        if (avatarPictureContainerLayout == null) {
            return;
        }

        DeviceAvatar da = (DeviceAvatar) inflater.inflate(R.layout.device_avatar, null);
        if (da == null) {
            return;
        }
        da.bind(sender, 6);
        da.hideName();
        da.setPadding(0, 0, 0, 0);
        da.resetPadding();
        avatarPictureContainerLayout.addView(da);
        avatarPictureContainerLayout.setDrawingCacheEnabled(true);
        // The 24 dp size is converted to pixels and passed as both measure values, and the layout
        // then uses the measured width and height.
        int mPictureSize = AppUtils.dpToPx(24, ZmApplication.appContext);
        avatarPictureContainerLayout.measure(
            mPictureSize,
            mPictureSize
        );
        avatarPictureContainerLayout.layout(
            0, 0,
            avatarPictureContainerLayout.getMeasuredWidth(),
            avatarPictureContainerLayout.getMeasuredHeight()
        );
        avatarPictureContainerLayout.buildDrawingCache(true);
        Bitmap bitmapDrawingCache = avatarPictureContainerLayout.getDrawingCache();
        if (bitmapDrawingCache != null) {
            // largeIcon is replaced only here, and only when the cache produced a bitmap. The
            // cache is destroyed and disabled only on this path.
            largeIcon = Bitmap.createBitmap(bitmapDrawingCache);
            avatarPictureContainerLayout.destroyDrawingCache();
            avatarPictureContainerLayout.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Fetches a static map image of the check-in position off the main thread, then on the main
     * thread attaches it as a big picture and posts the check-in notice. Because it extends the
     * raw AsyncTask, its parameters and result travel as Object.
     */
    final class PictureStyleMapTask extends AsyncTask {

        /**
         * Template for the static map path and query. Each |name| token is replaced in the
         * constructor, with the same position used for both the centre and the marker.
         */
        private String mapUrlTemplate = "/maps/api/staticmap?center=|latitude|,|longitude|&zoom=17&size=450x250&markers=color:|marker_color||||marker_latitude|,|marker_longitude|&key=|static_api_key|";
        private String mapUrl;
        private NotificationCompat.Builder builder;
        private int notificationId;

        public PictureStyleMapTask(LatLng position, NotificationCompat.Builder builder) {
            Context context = app.getApplicationContext();
            // Masking with 0xFFFFFF drops the alpha byte, and the value is formatted as six hex
            // digits: a primary colour of 0xFF2196F3 becomes "0x2196F3".
            String primary_color = String.format(
                "0x%06X",
                (androidx.core.content.ContextCompat.getColor(context, R.color.base_color_primary) & 0xFFFFFF));
            mapUrl =
                mapUrlTemplate.replace("|latitude|", String.valueOf(position.latitude)).replace("|longitude|", String.valueOf(
                        position.longitude)).replace("|marker_color|", String.valueOf(primary_color)).replace(
                    "|marker_latitude|",
                    String.valueOf(position.latitude)).replace("|marker_longitude|", String.valueOf(position.longitude)).replace(
                    "|static_api_key|",
                    "YOUR_STATIC_MAPS_API_KEY");
            this.builder = builder;
            // Id 9 is the check-in slot also chosen by the app-notification branch.
            notificationId = 9; // check in
        }

        @Override
        protected Object doInBackground(Object[] p1) {
            return downloadMap();
        }

        @Override
        protected void onPostExecute(Object pictureStream) {
            super.onPostExecute(pictureStream);
            if (pictureStream != null) {
                // A null result means the download failed, and the notice is posted with its text
                // content only. The big picture's heading comes from the outer title field.
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture((Bitmap) pictureStream).setBigContentTitle(title));
            }
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(
                app.NOTIFICATION_SERVICE);
            Notification notification = null;
            notification = builder.build();

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // The defaults are OR-ed in, but flags is assigned, leaving FLAG_AUTO_CANCEL as its
            // only bit.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationId, notification);
        }

        /**
         * Passes the host and the filled-in path to AppUtils.signRequest and opens the resulting
         * URL. The stream and the connection are closed in nested finally blocks, so both are
         * released even when decoding throws. Any exception is logged and null is returned;
         * decodeStream also returns null for a body it cannot decode.
         */
        private Bitmap downloadMap() {
            Bitmap stream = null;
            try {
                URL url = new URL(AppUtils.signRequest("https://maps.googleapis.com", mapUrl));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                try {
                    con.setDoInput(true);
                    con.connect();
                    InputStream in = con.getInputStream();
                    try {
                        stream = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    con.disconnect();
                }

            } catch (Exception ex) {
                Logger.error(
                    NotificationAction.class.getName(),
                    "GeneratePictureStyleMapNotification(): " + ex.getMessage());
            }
            return stream;
        }

    }

    /**
     * A null-safe, case-sensitive match, unlike the equalsIgnoreCase checks on agendaId in
     * refreshTask and the timeline branch, which need a non-null agendaId.
     */
    final boolean isGpsStatusNotification() {
        return agendaId != null && agendaId.equals("gpsStatusNotification");
    }

    /**
     * Same null-safe, case-sensitive form for the debug agenda; it decides both the id 1 path and
     * the cancelAll call.
     */
    final boolean isDebugNotification() {
        return agendaId != null && agendaId.equals("debugNotification");
    }
}
