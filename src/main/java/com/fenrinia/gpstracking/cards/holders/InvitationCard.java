/*
 * Shows an invitation for another device to join, which the user can allow or decline. bind reads
 * the row's AlertEvent, fills the sender's avatar and description, and chooses between
 * allow/decline buttons, a grey pending badge on the sender's own device, or a green granted or
 * red declined badge. A button tap updates the stored Notification3, opens a modal progress
 * dialog, registers four callbacks with ZmApplication and sends the answer on a background thread.
 * Each callback closes the dialog through updateControls and clears all four registrations.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.general.DeviceContactSync;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Calendar;

public final class InvitationCard extends CardViewHolder {

    /**
     * Static so the static updateControls can close it without a card reference; every
     * InvitationCard shares it, and each sendDecision replaces it with a new dialog.
     */
    private static AlertDialog progressDialog;
    private ImageView devicePhoto;
    private TextView avatarLetter;
    private ImageView typeIcon;
    private TextView description;
    private LinearLayout allowDeclineLayout;
    private Button allowButton;
    private Button declineButton;
    private LinearLayout decisionLayout;
    private TextView decisionText;
    private TextView decisionDesc;
    private TextView dateTime;
    /**
     * Holds the last toast this card showed, so the error callbacks can cancel it before showing
     * another and toasts don't queue up.
     */
    private Toast toast;

    public InvitationCard(final View itemView, final CardsAdapter adapter) {
        super(itemView, adapter);
        this.devicePhoto = itemView.findViewById(R.id.ivDevicePhoto);
        this.avatarLetter = itemView.findViewById(R.id.tvAvatarLetter);
        this.typeIcon = itemView.findViewById(R.id.ivIconType);
        this.description = itemView.findViewById(R.id.tvCardDescription);
        this.allowDeclineLayout = itemView.findViewById(R.id.llAllowAndDecline);
        this.allowButton = itemView.findViewById(R.id.btnAllow);
        this.declineButton = itemView.findViewById(R.id.btnDecline);
        this.decisionLayout = itemView.findViewById(R.id.btnDecision);
        this.decisionText = itemView.findViewById(R.id.tvDecision);
        this.decisionDesc = itemView.findViewById(R.id.tvDecisionDesc);
        this.dateTime = itemView.findViewById(R.id.tvDateTime);

        // The type icon is tinted once with the primary colour over a white circle; bind doesn't
        // change it.
        typeIcon.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        typeIcon.setBackgroundResource(R.drawable.bg_white_circle);
    }

    @Override
    public final void bind(final Cursor cursor) {
        try {
            AlertEvent alertEvent = getItem();
            /* ********** Sender Device ********** */
            Device senderDevice = adapter.getDeviceForKey(String.valueOf(alertEvent.getSenderDeviceId()));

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
            } else {
                avatarLetter.setVisibility(View.VISIBLE);
                devicePhoto.setVisibility(View.GONE);
                avatarLetter.setText("Z");
            }

            // If the adapter returns null here, getDeviceId throws NullPointerException; the catch
            // at the end of bind logs it and the remaining views keep their earlier contents.
            Device device = adapter.getDeviceForKey(String.valueOf(alertEvent.getSenderDeviceId()));
            String cardDescription = context.getString(R.string.card_join_permission_desc);
            String deviceName;

            // A device object without an id counts as removed: the description shows the
            // device_removed string and the allow/decline buttons are hidden.
            if (device.getDeviceId() == null) {
                deviceName = context.getString(R.string.device_removed);
                allowDeclineLayout.setVisibility(View.GONE);
            } else {
                deviceName = device.getName();
            }
            // The card_join_permission_desc string carries a |device_name| placeholder, and the
            // result is rendered as HTML.
            cardDescription = cardDescription.replace("|device_name|", deviceName);
            description.setText(Html.fromHtml(cardDescription));

            Device itemDevice = adapter.getDeviceForKey(String.valueOf(alertEvent.getSenderDeviceId()));
            // True when the account's own device id equals the sender id, ignoring case; for a
            // pending invitation it decides between a plain pending badge and the allow/decline
            // buttons.
            boolean isMyDevice = adapter.getAccountStore()
                    .getDevice().getDeviceId()
                    .equalsIgnoreCase(itemDevice.getDeviceId());

            // Retrieve info about decision (allow / decline)
            int decisionTime = alertEvent.getStatusTime();
            String decisionStatus = alertEvent.getStatusPermission();

            // Both buttons share one listener that branches on the clicked view's id; the decision
            // badge's listener is cleared, so tapping the badge does nothing.
            allowButton.setOnClickListener(buttonClickListener);
            decisionLayout.setOnClickListener(null);
            declineButton.setOnClickListener(buttonClickListener);

            // Status "p" is pending, "a" granted and "d" declined; any other value matches no
            // branch, so the badge and buttons keep their earlier visibility.
            if (decisionStatus.equalsIgnoreCase("p")) {
                // The sender can't answer its own invitation, so it only gets a grey Pending badge
                // with no time shown under it.
                if (isMyDevice) {
                    decisionLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_op));
                    decisionText.setTextColor(ContextCompat.getColor(context, R.color.black));
                    decisionText.setText(context.getString(R.string.pending));
                    decisionDesc.setVisibility(View.GONE);
                    decisionText.setText(context.getString(R.string.pending));
                    decisionLayout.setVisibility(View.VISIBLE);
                    allowDeclineLayout.setVisibility(View.GONE);
                } else {
                    decisionLayout.setVisibility(View.GONE);
                    // Other devices see the buttons unless the sender was removed, which matches
                    // the removed-device case above.
                    allowDeclineLayout.setVisibility(device.getDeviceId() == null ? View.GONE : View.VISIBLE);
                }
            } else if (decisionStatus.equalsIgnoreCase("a")) {
                decisionLayout.setBackgroundResource(R.drawable.bg_primary_green_rect);
                decisionText.setTextColor(ContextCompat.getColor(context, R.color.white));
                decisionText.setText(context.getString(R.string.granted));
                decisionDesc.setVisibility(View.VISIBLE);
                // The status time is shown as text relative to now, built by
                // createRelativeTimeText.
                decisionDesc.setText(AppUtils.createRelativeTimeText(decisionTime, context));
                decisionDesc.setTextColor(ContextCompat.getColor(context, R.color.white));
                decisionLayout.setVisibility(View.VISIBLE);
                allowDeclineLayout.setVisibility(View.GONE);
            } else if (decisionStatus.equalsIgnoreCase("d")) {
                decisionLayout.setBackgroundResource(R.drawable.bg_primary_red_rect);
                decisionText.setTextColor(ContextCompat.getColor(context, R.color.white));
                decisionText.setText(context.getString(R.string.declined));
                decisionDesc.setVisibility(View.VISIBLE);
                decisionDesc.setText(AppUtils.createRelativeTimeText(decisionTime, context));
                decisionDesc.setTextColor(ContextCompat.getColor(context, R.color.white));
                decisionLayout.setVisibility(View.VISIBLE);
                allowDeclineLayout.setVisibility(View.GONE);
            }

            // The card's own date comes from the row's _cTime column, not from the status time
            // used for the badge.
            String dateTimeTxt = AppUtils.formatDateTime(cursor.getInt(cursor.getColumnIndex("_cTime")), false);
            dateTime.setText(dateTimeTxt);

            // setupActions runs again on every bind because the delete action's flag depends on
            // the permission status, which changes once a decision is made.
            this.setupActions();
            this.refreshControls();
        } catch (Exception e) {
            // Any failure during bind, such as a null device or status, is logged here, and the
            // views set before the failure keep their new contents.
            Logger.error(getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }

    /**
     * Handles both buttons: it records the answer on the stored notification, starts sending it,
     * clears the matching status-bar notification and saves the record.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final AlertEvent alertEvent = getItem();
            EventRepository repository = EventRepositoryFactory.create(context);
            // The event's priority value is used as the repository id; the sync callbacks below
            // repeat the same lookup to find this record again.
            Notification3 notification = repository.findById(alertEvent.getPriority());

            switch (view.getId()) {
                case R.id.btnAllow:
                    // The stored permission is set before sending so the saved record reflects the
                    // answer at once; the error callbacks put it back to "p".
                    notification.setStatusPermission("a");
                    sendDecision("a", alertEvent);
                    /* ***** Event Analytics ***** */
                    EventReporter.sendEvent(context, "invitation", "homeCards", "tap", "yes");
                    break;
                case R.id.btnDecline:
                    notification.setStatusPermission("d");
                    sendDecision("d", alertEvent);
                    /* ***** Event Analytics ***** */
                    EventReporter.sendEvent(context, "invitation", "homeCards", "tap", "no");
                    break;
                default:
                    break;
            }

            try {
                // The notification's cTime doubles as the system notification id, so the matching
                // status-bar entry is cancelled; a failure is only logged and the save below still
                // runs.
                int notificationId = notification.getCTime();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "Error canceling notification. onButtonClickListener");
            }
            // The decision time is stamped in Unix seconds and the record is saved with status "a"
            // through insertOrRefresh.
            notification.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
            notification.setStatus("a");
            repository.insertOrRefresh(notification, true);
        }
    };

    /**
     * Opens a progress dialog that can't be cancelled, points ZmApplication's four callbacks at
     * this card, then sends the answer on a new thread. Whichever callback runs closes the dialog
     * and clears all four registrations.
     */
    private void sendDecision(final String decision, final AlertEvent alertEvent) {
        // Inflated with a null parent because the layout becomes the dialog's content view instead
        // of being attached to a view group.
        View progressLayout = adapter.getActivity().getLayoutInflater().inflate(R.layout.progress_dialog_with_text, null);
        ProgressBar progressBar = progressLayout.findViewById(R.id.pbDialogProgress);
        // SRC_IN tints the spinner's indeterminate drawable with the primary colour while keeping
        // its shape.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary),
                        PorterDuff.Mode.SRC_IN);
        TextView progressMsg = progressLayout.findViewById(R.id.tvDialogMessage);
        progressMsg.setText(context.getString(R.string.getting_data_from_server));

        // Show progress dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(progressLayout);
        progressDialog = builder.create();
        // Neither back nor outside taps close the dialog, so it stays until one of the callbacks
        // calls updateControls.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // A BadTokenException, which Android throws when the window token is no longer valid,
            // is logged instead of ending the click handler.
            Logger.error("CardPermission", "Error to show dialog()");
        }

        // Callbacks run by the application once the server sync ends
        ZmApplication.setSyncTask(syncRunnable);
        ZmApplication.setSyncErrorTask(syncErrorRunnable);
        ZmApplication.setDismissTask(dismissRunnable);
        ZmApplication.setSyncDoneTask(syncDoneRunnable);

        /* ***** Sync Notifications ***** */
        Runnable syncNotification = new Runnable() {
            public void run() {
                Device device = adapter.getDeviceForKey(String.valueOf(alertEvent.getSenderDeviceId()));
                // Allow goes through answerInvitation with the decision; decline goes through
                // declineInvitation and records the sender id in ZmApplication.pendingDeviceId.
                if (decision == "a") {
                    adapter.getAccountStore().answerInvitation(device, decision);
                }
                if (decision == "d") {
                    adapter.getAccountStore().declineInvitation(device);
                    ZmApplication.pendingDeviceId = device.getDeviceId();
                }
            }
        };
        Thread threadSyncNotifications = new Thread(syncNotification);
        threadSyncNotifications.setName(getClass().getName() + "-syncNotifications");
        threadSyncNotifications.start();
    }

    /**
     * Error callback: shows a connection-error toast, puts the stored permission back to "p" so
     * the next bind shows the card as pending again, and closes the dialog.
     */
    private Runnable syncErrorRunnable = new Runnable() {
        public void run() {
            if (InvitationCard.this.toast != null) {
                InvitationCard.this.toast.cancel();
            }
            InvitationCard.this.toast = Toast.makeText(context, context.getString(R.string.signin_conn_error_message), Toast.LENGTH_SHORT);
            InvitationCard.this.toast.show();

            AlertEvent alertEvent = getItem();
            EventRepository repository = EventRepositoryFactory.create(context);
            Notification3 notification = repository.findById(alertEvent.getPriority());

            notification.setStatusPermission("p");
            notification.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
            notification.setStatus("a");
            repository.insertOrRefresh(notification, true);
            updateControls();

            // Clearing all four registrations stops a later sync from running this card's handlers
            // again.
            ZmApplication.setSyncTask(null);
            ZmApplication.setSyncErrorTask(null);
            ZmApplication.setDismissTask(null);
            ZmApplication.setSyncDoneTask(null);
        }
    };

    /**
     * Success callback: starts a contact sync for the sender device and, on a separate named
     * thread, a DeviceManager notification sync, then closes the dialog and clears the callbacks.
     */
    private Runnable syncRunnable = new Runnable() {
        public void run() {
            Runnable deviceLoaded = new Runnable() {
                public void run() {
                    DeviceManager.getInstance(InvitationCard.this.context).syncNotifications();
                }
            };
            AlertEvent alertEvent = getItem();
            Device device = adapter.getDeviceForKey(String.valueOf(alertEvent.getSenderDeviceId()));
            new DeviceContactSync(device, context).startSync();

            Thread deviceLoadedThread = new Thread(deviceLoaded);
            deviceLoadedThread.setName(InvitationCard.this.getClass().getName() + "-syncNotifications");
            deviceLoadedThread.start();
            updateControls();

            ZmApplication.setSyncTask(null);
            ZmApplication.setSyncErrorTask(null);
            ZmApplication.setDismissTask(null);
            ZmApplication.setSyncDoneTask(null);
        }
    };

    /**
     * Takes the same steps as the error path: connection-error toast, status reset to "p" and
     * closing the progress dialog.
     */
    private Runnable syncDoneRunnable = new Runnable() {
        public void run() {
            if (InvitationCard.this.toast != null) {
                InvitationCard.this.toast.cancel();
            }
            InvitationCard.this.toast = Toast.makeText(context, context.getString(R.string.signin_conn_error_message), Toast.LENGTH_SHORT);
            InvitationCard.this.toast.show();

            AlertEvent alertEvent = getItem();
            EventRepository repository = EventRepositoryFactory.create(context);
            Notification3 notification = repository.findById(alertEvent.getPriority());

            notification.setStatusPermission("p");
            notification.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
            notification.setStatus("a");
            repository.insertOrRefresh(notification, true);
            updateControls();

            ZmApplication.setSyncTask(null);
            ZmApplication.setSyncErrorTask(null);
            ZmApplication.setDismissTask(null);
            ZmApplication.setSyncDoneTask(null);
        }
    };

    /**
     * Dismiss callback: only closes the dialog and clears the callbacks, leaving the stored
     * decision as the tap set it.
     */
    private Runnable dismissRunnable = new Runnable() {
        public void run() {
            updateControls();
            ZmApplication.setSyncTask(null);
            ZmApplication.setSyncErrorTask(null);
            ZmApplication.setDismissTask(null);
            ZmApplication.setSyncDoneTask(null);
        }
    };

    /**
     * Delete is registered with true once the invitation has been answered and with false while it
     * is still pending ("p"); getItem must return an event with a non-null status.
     */
    @Override
    public final void setupActions() {
        if (!getItem().getStatusPermission().equalsIgnoreCase("p")) {
            this.actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        } else {
            this.actions.append(R.id.tvDeleteCard, new CardAction(false, null, null));
        }
    }

    @Override
    public final void initViews() {

    }

    /**
     * The shared dialog is dismissed and released only while it is showing; one that was created
     * but isn't showing stays referenced until the next sendDecision replaces it.
     */
    public static void updateControls() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
