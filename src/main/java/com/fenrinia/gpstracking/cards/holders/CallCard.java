/*
 * Renders a call-event card. bind reads the current AlertEvent and picks a title and an HTML
 * description from the call direction and from whether the adapter's campaign source is a
 * HistoryFragment. It then fills the device and contact placeholders, shows the date and registers
 * the buttons through setupActions. From a MapTimelineFragment source the buttons get the delete
 * and details listeners. Delete opens a confirmation dialog that hands control to
 * DeleteConfirmListener or CancelListener, and details writes history extras onto Main's intent
 * before opening HistoryFragment. An exception anywhere in bind is logged, and the views it had
 * not reached keep their old content.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;
import com.fenrinia.gpstracking.ui.HistoryFragment;
import com.fenrinia.gpstracking.ui.Main;
import com.fenrinia.gpstracking.ui.MapTimelineFragment;
import com.fenrinia.gpstracking.ui.analytics.AnalyticsTracker;
import com.fenrinia.gpstracking.ui.analytics.EventReporter;

public final class CallCard extends CardViewHolder {
    private TextView nameDescText;
    private TextView descText;
    private TextView dateTimeText;
    private ImageView iconType;

    private String subscribeKey = "";
    private String subscribeToken = "";

    /**
     * Reports the subscription tap only when both subscribeKey and subscribeToken are non-empty,
     * and returns silently otherwise.
     */
    private CardClickListener subscribeListener = new CardClickListener() {
        @Override
        public void onAction(View view, long position) {
            if (TextUtils.isEmpty(subscribeKey)) return;
            if (TextUtils.isEmpty(subscribeToken)) return;
            EventReporter.sendEvent(context, "showCardButtonSubscription", "homeCards_cardCall", "tap", "subscribe");
        }
    };

    private CardClickListener detailsListener = new CardClickListener() {
        @Override
        public void onAction(View view, long position) {
            AlertEvent item = getItem();
            AnalyticsTracker.logEvent("clk", "timeline_timelineRowCallDetail");
            // Only a Main host receives the extras: selectedHistoryScreen is set to 2 and the
            // sender id is passed as a string. From any other context the tap only logs the
            // analytics event.
            if (context instanceof Main) {
                ((Main) context).getIntent().putExtra("selectedHistoryScreen", 2);
                ((Main) context).getIntent().putExtra("selectedHistoryDeviceId", String.valueOf(item.getSenderDeviceId()));
                ((Main) context).openFragment(new HistoryFragment(), true);
            }
        }
    };

    //***************************************************************************************************************
    //CardViewHolder implementation
    //***************************************************************************************************************
    public CardClickListener deleteListener = new CardClickListener() {
        @Override
        public void onAction(View view, final long position) {
            // The buttons -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. The
            // position given to onAction is passed on as the record id that DeleteConfirmListener
            // looks up and hides.
            AlertDialog deleteDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).create();
            deleteDialog.setMessage(context.getResources().getString(R.string.confirm_delete_notification));
            deleteDialog.setButton(-1, context.getResources().getString(R.string.yes), new DeleteConfirmListener(CallCard.this, position));
            deleteDialog.setButton(-2, context.getResources().getString(R.string.no), new CancelListener(CallCard.this));
            deleteDialog.show();
        }
    };

    /**
     * Looks up the four views once, so bind only writes into them.
     */
    public CallCard(View view, CardsAdapter adapter) {
        super(view, adapter);

        iconType = (ImageView) view.findViewById(R.id.ivIconType);
        nameDescText = (TextView) view.findViewById(R.id.tvNameDesc);
        descText = (TextView) view.findViewById(R.id.tvDesc);
        dateTimeText = (TextView) view.findViewById(R.id.tvDateTime);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent item = getItem();
            // The sender id is turned into a string key, so a null id looks up "null". If the
            // lookup yields null, the getDeviceId call below throws and the outer catch logs it.
            Device senderDeviceFromAdapter = adapter.getDeviceForKey(String.valueOf(item.getSenderDeviceId()));
            iconType.setColorFilter(ContextCompat.getColor(context, R.color.base_color_primary));
            iconType.setBackgroundResource(R.drawable.bg_white_circle);

            // Title
            String title = context.getString(R.string.sms_card_title);

            // Masking with 0xFFFFFF drops the alpha byte so the colour fits a font tag. For
            // example, 0xFF3F51B5 becomes "#3F51B5".
            String colorBase = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.base_color_primary)));
            String deviceName;
            // A device entry without an id is shown with the device_removed text instead of a
            // name.
            if (senderDeviceFromAdapter.getDeviceId() == null) {
                deviceName = context.getString(R.string.device_removed);
            } else {
                deviceName = senderDeviceFromAdapter.getName();
            }

            // The match ignores case. "incoming" gives the received title, "outcoming" gives the
            // call-held title, and any other value gives the unmet-call title. A null event way
            // throws and is logged by the outer catch.
            if (item.getEventWay().equalsIgnoreCase("incoming")) {
                title = context.getString(R.string.call_card_received_call);
            } else if (item.getEventWay().equalsIgnoreCase("outcoming")) {
                title = context.getString(R.string.call_card_call_held);
            } else {
                title = context.getString(R.string.call_card_unmet_call);
            }

            String description;
            // History screens use the call_*_desc strings with bold stripped. Every other source
            // uses the notification_* strings.
            if (adapter.getCampaignSource() != null && adapter.getCampaignSource() instanceof HistoryFragment) {
                if (item.getEventWay().equalsIgnoreCase("incoming")) {
                    description = context.getString(R.string.call_incoming_desc);
                } else if (item.getEventWay().equalsIgnoreCase("outcoming")) {
                    description = context.getString(R.string.call_outcoming_desc);
                } else {
                    description = context.getString(R.string.call_missed_desc);
                }
                // Stripping the bold tags leaves only the font tags added below to style the text.
                description = description.replace("<b>", "").replace("</b>", "");
            } else {
                if (item.getEventWay().equalsIgnoreCase("incoming")) {
                    description = context.getString(R.string.notification_call_received);
                } else if (item.getEventWay().equalsIgnoreCase("outcoming")) {
                    description = context.getString(R.string.notification_call_made);
                } else {
                    description = context.getString(R.string.notification_call_missed);
                }
            }

            try {
                // Both placeholder spellings are filled, so either string resource format gets the
                // coloured device name.
                description = description.replace("|string1|", "<font color='" + colorBase + "'>" + deviceName + "</font>");
                description = description.replace("|device_name|", "<font color='" + colorBase + "'>" + deviceName + "</font>");
            } catch (NullPointerException ex) {
                description = description.replace("|string1|", "");
                description = description.replace("|device_name|", "");
            }

            try {
                // A non-empty contact name is preferred, and otherwise the foreign number is
                // formatted. When isPremiumUser() is true, either one is replaced by six
                // asterisks.
                if (item.getName() != null && !TextUtils.isEmpty(item.getName())) {
                    String name = "<font color='" + colorBase + "'>" + (isPremiumUser() ? "******" : item.getName()) + "</font>";
                    description = description.replace("|string2|", name);
                } else {
                    String phoneNumber = AppUtils.formatPhoneNumber(item.getForeignNumber(), context);
                    String mask = (isPremiumUser() ? "******" : phoneNumber);
                    description = description.replace("|string2|", "<font color='" + colorBase + "'>" + mask + "</font>");
                }
            } catch (NullPointerException ex) {
                // On a null value, the contact placeholder is removed rather than left in the
                // text.
                description = description.replace("|string2|", "");
            }

            nameDescText.setText(Html.fromHtml(title));

            // Only history screens get a blank line followed by the call duration, or the
            // missed-call text.
            if (adapter.getCampaignSource() != null && adapter.getCampaignSource() instanceof HistoryFragment) {
                description += "<br/><br/>";
                // A null duration throws when unboxed in the comparison, and the outer catch logs
                // it.
                Integer duration = item.getDuration();
                if (duration > 0) {
                    // Splits seconds into h:m:s. For example, 3725 gives hours 1, minutes (3725 %
                    // 3600) / 60 = 2 and seconds 5, each passed through padTwoDigits.
                    int hours = duration / 3600;
                    int minutes = (duration % 3600) / 60;
                    int seconds = duration % 60;
                    description += context.getString(R.string.duration) + " " + AppUtils.padTwoDigits(hours) + ":" +
                                   AppUtils.padTwoDigits(minutes) + ":" +
                                   AppUtils.padTwoDigits(seconds);
                } else {
                    // A duration of zero or less is shown as a missed call.
                    description += context.getString(R.string.call_missed);
                }
            }

            descText.setVisibility(View.VISIBLE);
            descText.setText(Html.fromHtml(description));
            descText.setTextColor(ContextCompat.getColor(context, R.color.light_grey));

            final String dateTime = AppUtils.formatDateTime(item.getCreationTime(), false);
            dateTimeText.setText(dateTime);

            // These run on every bind, after all texts are set.
            setupActions();
            refreshControls();
        } catch (Exception e) {
            Logger.logError(getClass().getName(), "Error in loadCard: " + e.getMessage());
        }
    }

    @Override
    public void setupActions() {
        // Only a MapTimelineFragment source wires the delete dialog and the details jump.
        // Elsewhere the delete action has no listener and no details action is added.
        if (adapter.getCampaignSource() != null && adapter.getCampaignSource() instanceof MapTimelineFragment) {
            actions.append(R.id.tvDeleteCard, new CardAction(true, null, deleteListener));
            actions.append(R.id.tvMoreCard, new CardAction(true, null, detailsListener));
        } else {
            actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
        }
    }
    //***************************************************************************************************************

}
