package com.brarinix.fenrinia.api.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarinix.fenrinia.api.agenda.AgendaDao;
import com.brarinix.fenrinia.api.agenda.Device;
import com.brarinix.fenrinia.api.agenda.GroupFilter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agenda screens' repository: who may edit an event, and a deleted event leaves the day. */
@RunWith(RobolectricTestRunner.class)
public class MessageRepositoryTest {

    private Context context;
    private MessageRepository repository;
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SettingsStoreFactory.create(context).setValue("deviceId", "7");
        DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"deviceName\":\"Kid\",\"cfg\":{\"deviceUserType\":\"child\"}}"));
        repository = MessageRepositoryFactory.create(context);
    }

    private GroupFilter birthday() {
        Device creator = DeviceManager.getInstance(context).getDevice();
        return repository.createMessage(null, creator, "Birthday", today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DATE));
    }

    @Test
    public void aChildEditsOnlyItsOwnEventsAndAParentAll() throws Exception {
        GroupFilter own = repository.getMessageByKey(birthday().getEventKey());
        GroupFilter synced = birthday();
        synced.setIdCreator(9);
        new AgendaDao(context).saveWithOptions(synced, true, false);
        GroupFilter others = repository.getMessageByKey(synced.getEventKey());
        assertTrue(repository.isAllowed(own));
        assertFalse(repository.isAllowed(others));

        DeviceManager.getStore(context).saveJson("7", new JSONObject("{\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"parent\"}}"));
        assertTrue(repository.isAllowed(others));
    }

    @Test
    public void aDeletedEventLeavesItsDay() {
        GroupFilter event = birthday();
        assertEquals(1, repository.getMessagesPage(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)).size());
        repository.hideMessage(repository.getMessageByKey(event.getEventKey()));
        assertEquals(0, repository.getMessagesPage(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE)).size());
    }
}
