package com.fenrinia.gpstracking.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.Main;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat list, as the chat screen that Main opens for goToChatScreen shows it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messageFromAnotherDeviceShowsInItsBalloonWithTheSenderAndItsEmoji() throws Exception {
        DeviceManager.getStore(context).saveJson("12", new JSONObject("{\"deviceName\":\"Bob\"}"));
        FamilyMessage message = new FamilyMessage();
        message.setStatus("received");
        message.setDeviceIdFrom("12");
        message.setMessage("On my way \uD83D\uDE00");
        RecordStoreFactory.create(context).addRecord(message);

        SettingsStoreFactory.create(context).setValue("deviceId", "11");
        SettingsStoreFactory.create(context).setValue("accountId", "1234567");
        // no chat server: the list shows what the store holds
        SettingsStoreFactory.create(context).setValue("xmppPort", "1");
        Main main = Robolectric.buildActivity(Main.class, new Intent(context, Main.class).putExtra("goToChatScreen", true))
                .setup().get();
        ListView list = main.findViewById(R.id.lvMessages);
        for (int i = 0; i < 1000 && !(list.getAdapter() instanceof MessagesAdapter && list.getAdapter().getCount() > 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View row = list.getAdapter().getView(0, null, list);

        View balloon = row.findViewById(R.id.trRightMessage);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.trLeftMessage).getVisibility());
        Spanned text = (Spanned) ((TextView) balloon.findViewById(R.id.messageText)).getText();
        assertEquals("On my way \uD83D\uDE00", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), DynamicDrawableSpan.class).length);
        assertTrue(((TextView) balloon.findViewById(R.id.messageDetails)).getText().toString().startsWith("Bob - "));
    }
}
