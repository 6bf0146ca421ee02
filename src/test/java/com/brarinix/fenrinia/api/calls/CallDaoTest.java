package com.brarinix.fenrinia.api.calls;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.brarinix.fenrinia.api.agenda.Notification3;
import com.brarinix.fenrinia.api.events.EventRepositoryFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls history reads the "callsArrived" notifications of the chosen device. */
@RunWith(RobolectricTestRunner.class)
public class CallDaoTest {

    private static void arrived(String deviceId, int timestamp, String payload) throws Exception {
        Notification3 call = new Notification3();
        call.setTimestamp(timestamp);
        call.setStatus("a");
        call.setJson(new JSONObject().put("eventType", "callsArrived").put("senderDeviceId", deviceId).put("payload", payload));
        EventRepositoryFactory.create(RuntimeEnvironment.getApplication()).insert(call);
    }

    @Test
    public void aDevicesCallsNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        arrived("11", 100, "{\"eventWay\":\"incoming\",\"foreignNumber\":\"+351911\",\"name\":\"Ana\",\"duration\":42}");
        arrived("11", 200, "{\"eventWay\":\"missed\",\"foreignNumber\":\"+351922\"}");
        arrived("12", 300, "{\"eventWay\":\"outcoming\"}");

        CallDao dao = CallDaoFactory.create(context);
        Cursor cursor = dao.queryCalls("11");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("missed", dao.fromCursor(cursor).getEventWay3());
        cursor.moveToNext();
        CallRecord first = dao.fromCursor(cursor);
        assertEquals("Ana", first.getName3());
        assertEquals("+351911", first.getPhoneNumber3());
        assertEquals(Integer.valueOf(42), first.getDuration2());
        assertEquals(3, dao.getAll().size());
    }
}
