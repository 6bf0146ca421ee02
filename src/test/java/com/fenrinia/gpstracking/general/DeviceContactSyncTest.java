package com.fenrinia.gpstracking.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.locator.Store;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.ui.AddressBook;
import com.fenrinia.gpstracking.ui.Main;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A member who joined the family is offered as a contact of the phone and as a panic contact. */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactSyncTest {

    private SettingsStore settings;
    private Store store;
    private AddressBook book;

    @Before
    public void family() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        book = AddressBook.install();
        settings = SettingsStoreFactory.create(RuntimeEnvironment.getApplication());
        settings.setValue("deviceId", "1001");
        settings.setValue("accountId", "5001");
        store = DeviceManager.getStore(RuntimeEnvironment.getApplication());
        store.saveJson("1002", new JSONObject(
                "{\"deviceId\":\"1002\",\"deviceName\":\"Tom\",\"cfg\":{\"phoneLineNumber\":\"+12015550123\"}}"));
    }

    private void own(String userType) throws Exception {
        store.saveJson("1001", new JSONObject(
                "{\"deviceId\":\"1001\",\"deviceName\":\"Mum\",\"cfg\":{\"deviceUserType\":\"" + userType + "\"}}"));
    }

    /** The contact id that the address book holds for the number, or null. */
    private static Integer contactOf(String phone) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        try {
            if (!cursor.moveToFirst()) return null;
            assertEquals("Tom", cursor.getString(1));
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void aParentSavesTheNewMemberAsAContactAndPanicContact() throws Exception {
        own("admin");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        new DeviceContactSync(store.getByKey("1002"), main).startSync();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(contactOf("+12015550123"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Integer id = contactOf("+12015550123");
        assertEquals("[" + id + "]", settings.getValue("panicContactsId"));
    }

    @Test
    public void aChildsPhoneReusesTheContactItHasWithoutAsking() throws Exception {
        own("child");
        long id = book.add("Tom", "+12015550123", null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        new DeviceContactSync(store.getByKey("1002"), main).startSync();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals("[" + id + "]", settings.getValue("panicContactsId"));
    }
}
