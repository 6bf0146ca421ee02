/*
 * Shows a permission request from a device and lets another device grant or decline it. bind draws
 * the sender's avatar and a description built from a string template, with the device name and the
 * requested permission in colour. From the request's status it then shows one of three things: the
 * allow and decline buttons, a grey pending badge on the sender's own device, or a granted or
 * declined badge with the replier's avatar. A button tap sets the permission status on the stored
 * event, reports analytics, starts a progress indicator and cancels the matching system
 * notification. On a background thread it then records who replied and when, saves the event and
 * resets sync. hideDialog is the matching call that ends the progress indicator, either through
 * Main or by dismissing the dialog kept in the static field.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.app.ZmFragment;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

import java.util.Calendar;

public class PermissionRequestCard extends CardViewHolder {

    private TextView        	avatarLetterView;

    private ImageView       	photoView;
    private ImageView 			repliedPhotoView;
    private ImageView           iconView;

    private TextView 			descriptionView;
    private TextView 			repliedNameView;
    private TextView 			decisionView;
    private TextView 			dateView;

    private RelativeLayout 		repliedLayout;
    private LinearLayout 		decisionLayout;
    private LinearLayout 		allowDeclineLayout;

    private Button 				allowButton;
    private Button 				declineButton;

    /**
     * Static, so one reference is shared by every card of this type and outlives the holder. Each
     * tap outside Main replaces it, and hideDialog dismisses and clears it.
     */
    private static AlertDialog progressDialog;

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The item, the stored event and the own device are read at tap time and kept final
            // because the background runnable below uses them.
            final AlertEvent alert = getItem();
            final EventRepository repo = EventRepositoryFactory.create(context);
            final Notification3 note = repo.findById(alert.getPriority());
            final Device userDevice = adapter.getAccountStore().getDevice();

            int itemId = view.getId();

            // Only the permission status changes on the UI thread; the rest of the reply is set in
            // the runnable. A view with any other id leaves the status unchanged but still runs
            // every step below.
            if (itemId == R.id.btnAllow) {
                note.setStatusPermission("a");
                
                AnalyticsTracker.logEvent("clk", "askYourParent_permissionDeniedBtn_");
                // The category label is homeCards when the adapter's campaign source is a
                // MapTimelineFragment, and askYourParentList otherwise.
                EventReporter.sendEvent(context, "askYourParent",
                        adapter.getCampaignSource() instanceof MapTimelineFragment ? "homeCards" : "askYourParentList",
                        "tap", "grant");
            } else if (itemId == R.id.btnDecline) {
                note.setStatusPermission("d");
                
                AnalyticsTracker.logEvent("clk", "askYourParent_permissionGrantedBtn_");
                EventReporter.sendEvent(context, "askYourParent",
                        adapter.getCampaignSource() instanceof MapTimelineFragment ? "homeCards" : "askYourParentList",
                        "tap", "decline");
            }

            ZmActivity activity = adapter.getActivity();

            // Inside Main, the activity shows its own progress through onSecondaryAction.
            // Elsewhere, a progress dialog is built here and later closed by hideDialog.
            if (activity != null && activity instanceof Main) {
                ((Main) activity).onSecondaryAction();
            }  else {
                LayoutInflater inflater = adapter.getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.progress_dialog_with_text, null);

                ProgressBar refreshingAccountView = dialogView.findViewById(R.id.pbDialogProgress);
                Drawable progress = refreshingAccountView.getIndeterminateDrawable();
                // The indeterminate spinner is tinted with the primary colour.
                progress.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary), PorterDuff.Mode.SRC_IN);

                TextView progressMesage = dialogView.findViewById(R.id.tvDialogMessage);
                progressMesage.setText(context.getString(R.string.getting_data_from_server));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(dialogView);
                progressDialog = builder.create();
                // The user cannot dismiss the dialog, so it stays until hideDialog runs.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                // show throws BadTokenException when the activity's window is no longer valid.
                // That is logged, and the reply still goes ahead.
                try {
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    Logger.error("CardPermission", "Error to show dialog()");
                }
            }

            try {
                // The notification id is the foreignIds string from the event's JSON with its
                // first five characters dropped, parsed as an int; a value of abcde42 gives 42. A
                // shorter or non-numeric value throws and is only logged, and the notification
                // stays.
                String uuid = note.getJson().getString("foreignIds");
                String idNotif = uuid.substring(5);

                int notificationId = Integer.valueOf(idNotif).intValue();
                NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.cancel(notificationId);
            } catch (Exception e) {
                Logger.error(this.getClass().getName(), "Error canceling notification. onButtonClickListener");
            }

            // Runs off the UI thread. The sender is added as a destination, the own device is
            // marked as the replier, the status time is set to now in Unix seconds and the status
            // to n. The event is saved, and only then is sync reset.
            Runnable runnable = new Runnable() {
                @Override 
                public void run() {
                    note.addDestDevice(alert.getSenderDeviceId().toString());
                    note.setDeviceIdReplied(userDevice.getDeviceId());
                    note.setStatusTime(ApiUtils.toUnixSeconds(Calendar.getInstance()));
                    note.setStatus("n");
                    repo.insertOrRefresh(note, false);
                    repo.resetSync();
                }
            };

            Thread thread = new Thread(runnable);
            // The thread name ties the thread to this class when it appears in thread dumps or
            // logs.
            thread.setName(PermissionRequestCard.class.getName() + "-syncNotifications");
            thread.start();
        }
    };

    public PermissionRequestCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);

        photoView = (ImageView) cardLayout.findViewById(R.id.ivDevicePhoto);
        avatarLetterView = (TextView) cardLayout.findViewById(R.id.tvAvatarLetter);
        iconView = cardLayout.findViewById(R.id.ivIconType);

        descriptionView = (TextView) cardLayout.findViewById(R.id.tvCardDescription);

        allowDeclineLayout = (LinearLayout) cardLayout.findViewById(R.id.llAllowAndDecline);
        allowButton = (Button) cardLayout.findViewById(R.id.btnAllow);
        declineButton = (Button) cardLayout.findViewById(R.id.btnDecline);

        decisionLayout = (LinearLayout) cardLayout.findViewById(R.id.btnDecision);
        decisionView = (TextView) cardLayout.findViewById(R.id.tvDecision);

        repliedPhotoView = (ImageView) cardLayout.findViewById(R.id.ivRepliedByDevice);
        repliedNameView = (TextView) cardLayout.findViewById(R.id.tvRepliedByDevice);
        repliedLayout = (RelativeLayout) cardLayout.findViewById(R.id.rlRepliedByDevice);

        dateView = (TextView) cardLayout.findViewById(R.id.tvDateTime);

        // Icon
        iconView.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
        iconView.setBackgroundResource(R.drawable.bg_white_circle);
    }

    @Override
    public final void bind(Cursor cursor) {
        try {
            AlertEvent alert =  getItem();
            Device device = adapter.getDeviceForKey(String.valueOf(alert.getSenderDeviceId()));

            // When the sender is unknown, the avatar views are left as they are.
            if (device != null && device.getDeviceId() != null) {
                Bitmap icon = device.getRoundedAvatar(context);

                if (icon == null) {
                    avatarLetterView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    String nickName = device.getName();
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = "Z";
                    }

                    avatarLetterView.setText(nickName.substring(0, 1));
                } else {
                    avatarLetterView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(icon);
                }
            }

            Device deviceItem = adapter.getDeviceForKey(String.valueOf(alert.getSenderDeviceId()));
            // The own-device check chooses between the sender's wording and the receiver's wording
            // of the description.
            boolean isOwnDevice = adapter.getAccountStore().getDevice().getDeviceId().equalsIgnoreCase(deviceItem.getDeviceId());

            String description = alert.getMessage();
            String text = context.getString(R.string.ask_timeline_desc_sender);

            // The |permission| placeholder becomes the message, coloured with the black colour
            // resource written as #RRGGBB. The colour int is masked with 0xFFFFFF to drop alpha,
            // so 0xFF212121 gives #212121. Bold tags are removed after the replace, including any
            // inside the message.
            if (isOwnDevice) {
                text = text.replace( "|permission|",
                        "<font color='" + String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context,R.color.black)))	+ "'>" + description + "</font>" )
                        .replace("<b>", "")
                        .replace("</b>", "");
            } else {
                String desc = context.getString(R.string.ask_timeline_desc);
                // A device without an id is shown with the device_removed label instead of a name.
                String title = deviceItem.getDeviceId() == null ? context.getString(R.string.device_removed) : deviceItem.getName();

                int color = ContextCompat.getColor(context, R.color.base_color_primary) & 0xFFFFFF;
                String hexColorCaptionColor = String.format("#%06X", color);

                color = ContextCompat.getColor(context, R.color.black) & 0xFFFFFF;
                String hexColorTextColor = String.format("#%06X", color);

                // Both placeholders are replaced: the device name in the primary colour and the
                // message in black. Bold tags are then removed before the text is parsed as HTML.
                text = desc.replace("|device|", "<font color='" + hexColorCaptionColor + "'>" + title+"</font>").replace("|permission|", "<font color='" + hexColorTextColor + "'>"+ description +"</font>");
                text = text.replace("<b>", "").replace("</b>", "");
            }

            descriptionView.setText(Html.fromHtml(text));

            // Check whether the sender is the own device
            deviceItem = adapter.getDeviceForKey(String.valueOf(alert.getSenderDeviceId()));
            isOwnDevice = adapter.getAccountStore().getDevice().getDeviceId().equalsIgnoreCase(deviceItem.getDeviceId());
            String status = alert.getStatusPermission();

            // Listeners are set on every bind. The decision badge gets none, so it does not react
            // to taps.
            allowButton.setOnClickListener(actionClickListener);
            decisionLayout.setOnClickListener(null);
            declineButton.setOnClickListener(actionClickListener);

            if (status.equalsIgnoreCase("p")) { // Pending
                // The sender's own device sees only a grey pending badge, and any other device
                // gets the allow and decline buttons.
                if (isOwnDevice) {
                    decisionLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.light_grey_op));
                    decisionView.setTextColor(ContextCompat.getColor(context, R.color.black));
                    decisionView.setText(context.getString(R.string.pending));
                    decisionView.setText(context.getString(R.string.pending));

                    decisionLayout.setVisibility(View.VISIBLE);
                    allowDeclineLayout.setVisibility(View.GONE);
                } else {
                    decisionLayout.setVisibility(View.GONE);
                    allowDeclineLayout.setVisibility(View.VISIBLE);
                }

                // The replier views are hidden while the request is pending.
                repliedPhotoView.setVisibility(View.GONE);
                repliedNameView.setVisibility(View.GONE);
                repliedLayout.setVisibility(View.GONE);

                decisionView.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                // For a request that is not pending, the replier id comes from the stored event
                // found by alert.getPriority() and is resolved through the account store. An
                // unknown or missing replier changes none of the replier views.
                EventRepository repo = EventRepositoryFactory.create(context);
                String deviceIdReplied = repo.findById(alert.getPriority()).getDeviceIdReplied();

                if (deviceIdReplied != null) {
                    Device repliedDevice = adapter.getAccountStore().getByKey(deviceIdReplied);
                    if (repliedDevice != null) {
                        repliedPhotoView.setVisibility(View.GONE);
                        repliedNameView.setVisibility(View.GONE);
                        repliedLayout.setVisibility(View.VISIBLE);

                        // When a replier is shown, the decision text is aligned left; the pending
                        // case centres it.
                        decisionView.setGravity(Gravity.LEFT);

                        // Replied by device
                        Bitmap icon = repliedDevice.getRoundedAvatar(context);

                        // The replier appears as its avatar bitmap or, without one, as the first
                        // letter of its name.
                        if (icon != null) {
                            repliedPhotoView.setVisibility(View.VISIBLE);
                            repliedPhotoView.setImageBitmap(icon);
                        } else {
                            repliedNameView.setVisibility(View.VISIBLE);
                            repliedNameView.setText(repliedDevice.getName().substring(0,1));
                        }
                    }
                }

                // Status a shows a green granted badge and d a red declined one, and the replier's
                // letter circle takes the same colour. Other status values change neither the
                // badge nor the buttons here.
                if (status.equalsIgnoreCase("a")) {
                    decisionLayout.setBackgroundResource(R.drawable.btn_green_background_rounded);
                    decisionView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    decisionView.setText(context.getString(R.string.granted));

                    decisionLayout.setVisibility(View.VISIBLE);
                    allowDeclineLayout.setVisibility(View.GONE);

                    repliedNameView.setBackgroundResource(R.drawable.bg_green_circle);
                } else if (status.equalsIgnoreCase("d")) {
                    decisionLayout.setBackgroundResource(R.drawable.btn_red_background_rounded);
                    decisionView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    decisionView.setText(context.getString(R.string.declined));

                    decisionLayout.setVisibility(View.VISIBLE);
                    allowDeclineLayout.setVisibility(View.GONE);

                    repliedNameView.setBackgroundResource(R.drawable.bg_red_circle);
                }
            }

            // The card time is the alert's creation time.
            String datetime = AppUtils.formatDateTime(alert.getCreationTime(), false);
            dateView.setText(datetime);

            setupActions();
            refreshControls();
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }

    @Override
    public final void initViews() {}

    @Override
    public final void setupActions() {
        // Actions are added only when the adapter's campaign source is a MapTimelineFragment.
        // Delete gets false as its first argument while the request is pending, and true once it
        // has been answered.
        ZmFragment fragment = adapter.getCampaignSource();

        if (fragment != null && fragment instanceof MapTimelineFragment) {
            AlertEvent note = getItem();

            if (!note.getStatusPermission().equalsIgnoreCase("p")) {
                // Add available actions
                actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
            } else {
                // Add available actions
                actions.append(R.id.tvDeleteCard, new CardAction(false, null, null));
            }
        }
    }

    /**
     * Ends the progress started by a tap. Inside Main it calls onPrimaryAction; otherwise it
     * dismisses the static dialog if it is showing and clears the reference. Callers should pass
     * the same activity the tap used, because the tap chose its branch from the adapter's
     * activity.
     */
    public static void hideDialog(Activity activity) {
        if (activity != null && activity instanceof Main) {
            ((Main) activity).onPrimaryAction();
        } else  {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

}
