/*
 * Shows a notice that a device was removed, and creates new notices of that kind.
 * createRemoveDeviceEvent builds the event with a ready-made title and an HTML message that names
 * the device. bind shows such an event: the title as plain text, the message as HTML in light
 * grey, the creation time and the sender's avatar. Delete is the only action, registered once in
 * the constructor.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.events.EventRepository;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.util.ApiUtils;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;

import java.util.Calendar;

public final class RemoveDeviceCard extends CardViewHolder {

    private RelativeLayout avatarLayout;
    private TextView        avatarLetterView;

    private ImageView       photoView;

    private TextView   	    titleView;
    private TextView 	    descView;
    private TextView 	    dateView;

    public RemoveDeviceCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);

        avatarLayout = cardLayout.findViewById(R.id.rlDeviceAvatar);
        avatarLetterView = cardLayout.findViewById(R.id.tvAvatarLetter);

        titleView = cardLayout.findViewById(R.id.tvTitle);
        descView = cardLayout.findViewById(R.id.tvDesc);
        dateView = cardLayout.findViewById(R.id.tvDateTime);

        photoView = cardLayout.findViewById(R.id.ivDevicePhoto);
        // Actions are registered only here; bind does not call setupActions.
        setupActions();
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent note = getItem();
            // The title goes into setText as plain text, so bold tags are stripped rather than
            // rendered: <b>Removed</b> shows as Removed.
            String title = note.getTitle().replace("<b>", "").replace("</b>", "");

            titleView.setText(title);
            descView.setTextColor(ContextCompat.getColor(context,R.color.light_grey));
            descView.setText(Html.fromHtml(note.getMessage()));

            String datetime = AppUtils.formatDateTime(note.getCreationTime(), false);
            dateView.setText(datetime);

            Device senderDevice = adapter.getDeviceForKey(String.valueOf(note.getSenderDeviceId()));

            // Avatar views show the known device's avatar or initial. Otherwise they are reset
            // to the default initial.
            if (senderDevice != null && senderDevice.getDeviceId() != null) {
                Bitmap icon = senderDevice.getRoundedAvatar(context);

                if (icon == null) {
                    avatarLetterView.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    String nickName = senderDevice.getName();
                    if (TextUtils.isEmpty(nickName)) {
                        nickName = "Z";
                    }

                    avatarLetterView.setText(nickName.substring(0, 1));
                } else {
                    avatarLetterView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageBitmap(icon);
                }
            } else {
                avatarLetterView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                // The photo's bitmap is dropped as well as hidden.
                photoView.setImageDrawable(null);
                avatarLetterView.setText("Z");
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Error to loadCard: " + e.getMessage());
        }
    }

    public static void createRemoveDeviceEvent(Context context, String deviceName, String deviceId) {
        EventRepository repo = EventRepositoryFactory.create(context);
        // One now value is used for creation time, timestamp and status time, so all three are
        // equal.
        int now = ApiUtils.toUnixSeconds(Calendar.getInstance());

        Notification3 gen = new Notification3();

        // Alpha is masked off to get a #RRGGBB font colour, so 0xFF3F51B5 becomes #3F51B5.
        int color = ContextCompat.getColor(context, R.color.base_color_primary) & 0xFFFFFF;
        String hexColor = String.format("#%06X", color);

        gen.setEventType("removeDevice");
        gen.setStatus("a");
        gen.setPlace("device-timeline");
        gen.setSenderDeviceId(deviceId);
        gen.setCTime(now);
        gen.setTimestamp(now);
        gen.setStatusTime(now);
        // The title is stored as the raw string resource, and bind strips its bold tags when
        // showing it.
        gen.setTitle(context.getString(R.string.card_remove_device_title));
        // Bold tags are stripped from the description. |device| becomes the device name wrapped in
        // the primary color; the name is HTML-encoded before it goes into the HTML.
        gen.setMessage(context.getString(R.string.card_remove_device_desc).replace("<b>", "").replace("</b>", "").replace("|device|", "<font color='" + hexColor + "'>" + TextUtils.htmlEncode(String.valueOf(deviceName)) + "</font>"));
        // A null deviceName becomes the text null. A name such as Tom & Co is stored as Tom &amp;
        // Co and reads as Tom & Co once bind parses the message as HTML.
        repo.insertOrRefresh(gen, true);
    }

    @Override
    public void initViews() {}

    @Override
    public void setupActions() {
        // Add available actions
        actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
    }

}
