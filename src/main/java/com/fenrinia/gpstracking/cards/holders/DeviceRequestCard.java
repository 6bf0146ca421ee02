package com.fenrinia.gpstracking.cards.holders;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.util.Logger;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.AlertEvent;
import com.fenrinia.gpstracking.cards.CardsAdapter;
import com.fenrinia.gpstracking.general.ZmReceiver;

/**
 * Card of a real-time location request (CARD_REAL_TIME): who asks to follow this device, with
 * Grant and Decline while the request is pending. Both answer as the request's notification
 * buttons do, through ZmReceiver.
 */
public final class DeviceRequestCard extends MessageCard {

    private TextView textView;
    private View allowDeclineLayout;

    private View.OnClickListener answerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ZmReceiver.initActionNames(context);
            Intent answer = new Intent().setPackage(context.getPackageName());
            answer.setAction(view.getId() == R.id.btnAllow ? ZmReceiver.allowRealTimeAction : ZmReceiver.declineRealTimeAction);
            answer.putExtra(ZmReceiver.notificationIdExtra, (long) getItem().getPriority());
            context.sendBroadcast(answer);
            allowDeclineLayout.setVisibility(View.GONE);
        }
    };

    public DeviceRequestCard(View cardLayout, CardsAdapter adapter) {
        super(cardLayout, adapter);
        textView = cardLayout.findViewById(R.id.tvCardText);
        allowDeclineLayout = cardLayout.findViewById(R.id.llAllowAndDecline);
        cardLayout.findViewById(R.id.btnAllow).setOnClickListener(answerListener);
        cardLayout.findViewById(R.id.btnDecline).setOnClickListener(answerListener);
    }

    @Override
    public void bind(Cursor cursor) {
        try {
            AlertEvent request = getItem();
            Device device = adapter.getDeviceForKey(String.valueOf(request.getSenderDeviceId()));
            String name = device == null || device.getDeviceId() == null ? context.getString(R.string.device_removed) : device.getName();
            textView.setText(context.getString(R.string.child_requested_real_time_message).replace("|deviceName|", name));
            allowDeclineLayout.setVisibility("p".equalsIgnoreCase(request.getStatusPermission()) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Logger.error(this.getClass().getName(), "Exception in loadCard: " + e.getMessage());
        }
    }
}
