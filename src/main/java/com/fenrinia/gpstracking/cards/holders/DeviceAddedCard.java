package com.fenrinia.gpstracking.cards.holders;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card announcing an added device. The sender's name is inserted into the device_added_desc
 * template.
 */
public final class DeviceAddedCard extends CardViewHolder {

    private RelativeLayout avatarLayout;
    private ImageView photo;
    private TextView avatarLetter;
    private TextView description;
    private TextView dateTime;
    private String addedDescTemplate;
    private String defaultName;

    public DeviceAddedCard(final View itemView, final CardsAdapter adapter) {
        super(itemView, adapter);
        this.avatarLayout = itemView.findViewById(R.id.rlDeviceAvatar);
        this.photo = itemView.findViewById(R.id.ivDevicePhoto);
        this.avatarLetter = itemView.findViewById(R.id.tvAvatarLetter);
        this.description = itemView.findViewById(R.id.tvDesc);
        this.dateTime = itemView.findViewById(R.id.tvDateTime);
        this.setupActions();
    }

    @Override
    public final void setupActions() {
        this.actions.put(R.id.tvDeleteCard, new CardAction(true, null, null));
    }

    @Override
    public final void initViews() {
        // The template is loaded here, not in the constructor. bind calls replace on it, so
        // initViews must run before the first bind.
        this.addedDescTemplate = this.getStringById(R.string.device_added_desc);
        this.defaultName = "device";
    }

    @Override
    public final void bind(final Cursor cursor) {
        try {
            JSONObject jsonData = new JSONObject(cursor.getString(cursor.getColumnIndex("_jsonData")));
            String senderDeviceId = jsonData.getString("senderDeviceId");
            // The time shown is the JSON "statusTime", even though the variable is named cTime.
            Integer cTime = jsonData.getInt("statusTime");

            Device senderDevice = adapter.getDeviceForKey(senderDeviceId);

            // Bold tags are stripped so that only the coloured device name stands out.
            String textToShow = addedDescTemplate.replace("<b>", "").replace("</b>", "");

            String deviceName = senderDevice.getName();
            deviceName = TextUtils.isEmpty(deviceName) ? defaultName : deviceName;
            try {
                // The 0xFFFFFF mask drops the alpha byte before formatting. For example,
                // 0xFF2196F3 becomes "#2196F3".
                textToShow = textToShow.replace("|string1|", "<font color='" + String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.base_color_primary))) + "'>" + deviceName + "</font>");
            } catch (NullPointerException e) {
                // On a NullPointerException the placeholder is removed, so the name is left out of
                // the text.
                textToShow = textToShow.replace("|string1|", "");
            }

            description.setText(Html.fromHtml(textToShow));
            dateTime.setText(AppUtils.formatDateTime(cTime, false));

            // An unknown sender, or one without an id, leaves the avatar views as they were.
            if (senderDevice != null && senderDevice.getDeviceId() != null) {
                Bitmap deviceAvatar = senderDevice.getRoundedAvatar(context);
                if (deviceAvatar == null) {
                    avatarLetter.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.GONE);
                    String devName = senderDevice.getName();
                    avatarLetter.setText(TextUtils.isEmpty(devName) ? "Z" : devName.substring(0, 1));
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
}
