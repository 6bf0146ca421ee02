package com.fenrinia.gpstracking.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarinix.fenrinia.api.agenda.FamilyMessage;
import com.brarinix.fenrinia.api.data.providers.FamilyMessagesContract;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.records.RecordStoreFactory;
import com.fenrinia.gpstracking.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat list, fed as the chat screen's loader feeds it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void messageFromAnotherDeviceShowsInItsBalloonWithTheSenderAndItsEmoji() throws Exception {
        DeviceManager.getStore(context).saveJson("b1", new JSONObject("{\"deviceName\":\"Bob\"}"));
        FamilyMessage message = new FamilyMessage();
        message.setStatus("received");
        message.setDeviceIdFrom("b1");
        message.setMessage("On my way \uD83D\uDE00");
        RecordStoreFactory.create(context).addRecord(message);

        MessagesAdapter adapter = new MessagesAdapter(context);
        adapter.swapCursor(context.getContentResolver().query(new FamilyMessagesContract(context).getContentUri(),
                null, "_status IN ( 'received', 'new', 'sent') ", null, " _timestamp asc"));
        View row = adapter.getView(0, null, new FrameLayout(context));

        View balloon = row.findViewById(R.id.trRightMessage);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.trLeftMessage).getVisibility());
        Spanned text = (Spanned) ((TextView) balloon.findViewById(R.id.messageText)).getText();
        assertEquals("On my way \uD83D\uDE00", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), DynamicDrawableSpan.class).length);
        assertTrue(((TextView) balloon.findViewById(R.id.messageDetails)).getText().toString().startsWith("Bob - "));
    }
}
