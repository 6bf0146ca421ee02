/*
 * Binds a delivered-message row to its card. bind parses the row's _jsonData column for the sender
 * device id, delivery time and message text, looks the sender up through the adapter, then fills
 * in the date, the message and the sender's avatar. The constructor caches the view references and
 * registers the delete action once, so bind only changes what the views show.
 */
package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeliveredMessageCard extends CardViewHolder {

    private RelativeLayout avatarLayout;
    private ImageView photo;
    private TextView avatarLetter;
    private TextView description;
    private TextView dateTime;

    public DeliveredMessageCard(final View itemView, final CardsAdapter adapter) {
        super(itemView, adapter);
        this.avatarLayout = itemView.findViewById(R.id.rlDeviceAvatar);
        this.photo = itemView.findViewById(R.id.ivDevicePhoto);
        this.avatarLetter = itemView.findViewById(R.id.tvAvatarLetter);
        this.description = itemView.findViewById(R.id.tvDesc);
        this.dateTime = itemView.findViewById(R.id.tvDateTime);
        this.setupActions();
    }

    @Override
    public final void bind(final Cursor cursor) {
        try {
            // _jsonData must be a JSON object holding senderDeviceId, deliveryTime and msg; bad
            // JSON or a missing key throws JSONException, which is caught at the end of bind so
            // the card keeps whatever its views showed before.
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            String senderDeviceId = jsonData.getString("senderDeviceId");
            Integer deliveryTime = jsonData.getInt("deliveryTime");
            String msg = jsonData.getString("msg");

            Device senderDevice = adapter.getDeviceForKey(senderDeviceId);

            dateTime.setText(AppUtils.formatDateTime(deliveryTime, false));
            // fromHtml renders markup inside msg, so tags such as <b> appear as styling rather
            // than as text.
            description.setText(Html.fromHtml(msg));

            // If the adapter has no device for this id, or the device has no id, the avatar views
            // are not touched and keep their current state.
            if (senderDevice != null && senderDevice.getDeviceId() != null) {
                Bitmap deviceAvatar = senderDevice.getRoundedAvatar(context);
                // With no rounded avatar bitmap, the first character of the device name is shown
                // as a letter badge, for example "Kitchen" gives "K"; a null or empty name gives
                // "Z".
                if (deviceAvatar == null) {
                    avatarLetter.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.GONE);
                    String deviceName = senderDevice.getName();
                    avatarLetter.setText(TextUtils.isEmpty(deviceName) ? "Z" : deviceName.substring(0, 1));
                } else {
                    avatarLetter.setVisibility(View.GONE);
                    photo.setVisibility(View.VISIBLE);
                    photo.setImageBitmap(deviceAvatar);
                }
            }
        } catch (JSONException e) {
            Logger.error(getClass().getName(), "Error to parse JSON - loadCard");
        }
    }

    @Override
    public final void setupActions() {
        // The true flag on the delete action differs from a pending InvitationCard, which
        // registers the same action with false.
        this.actions.append(R.id.tvDeleteCard, new CardAction(true, null, null));
    }

    @Override
    public final void initViews() {

    }
}
