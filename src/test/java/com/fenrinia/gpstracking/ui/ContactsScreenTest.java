package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.adapters.items.ContactsSelected;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** Picking contacts from the phone's address book, and adding one there. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest {

    private AddressBook book;

    @Before
    public void fillAddressBook() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        book = AddressBook.install();
        ContactsScreen.contactList = null;
        book.add("Ann", "+12015550101", null);
        book.add("Bob", null, "bob@example.com");
        book.add("Cid", "+12015550103", "cid@example.com");
    }

    /** Opens the picker as SendInviteScreen does (a phone invite) and waits for the list. */
    private ContactsScreen open(int selectType) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsScreen.class)
                .putExtra("selectOption", 31).putExtra("selectType", selectType);
        ContactsScreen screen = Robolectric.buildActivity(ContactsScreen.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.lvContactsList);
        for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return screen;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((com.fenrinia.gpstracking.adapters.items.MapItem) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static List<ContactsSelected> picked(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(100, shadow.getResultCode());
        return shadow.getResultIntent().getExtras().getParcelableArrayList("contacts");
    }

    @Test
    public void everyContactIsListedEvenOneWithNoPhoneNumberAndPickedOnesComeBack() throws Exception {
        ContactsScreen screen = open(41);
        ListView list = screen.findViewById(R.id.lvContactsList);
        assertEquals("[Ann, Bob, Cid]", names(list.getAdapter()).toString());
        assertTrue(((Toolbar) screen.findViewById(R.id.bottomToolbar)).getMenu().findItem(R.id.menu_save).isVisible());

        list.getAdapter().getView(2, null, list).findViewById(R.id.rlContactLine).performClick();
        ((Toolbar) screen.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        List<ContactsSelected> contacts = picked(screen);
        assertEquals(1, contacts.size());
        assertEquals("Cid", contacts.get(0).name);
        assertEquals("+12015550103", contacts.get(0).phone);
    }

    @Test
    public void aContactSavedInAddContactScreenIsSelected() throws Exception {
        ContactsScreen screen = open(41);
        ((Toolbar) screen.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.menu_add_contact, 0);
        Intent addIntent = shadowOf(screen).getNextStartedActivity();
        AddContactScreen add = Robolectric.buildActivity(AddContactScreen.class, addIntent).setup().get();
        ((EditText) add.findViewById(R.id.etFirstName)).setText("Dan");
        ((EditText) add.findViewById(R.id.etLastName)).setText("Smith");
        ((EditText) add.findViewById(R.id.etPhoneNumber)).setText("+12015550104");
        add.findViewById(R.id.btnSaveContact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        shadowOf(screen).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        List<ContactsSelected> contacts = picked(screen);
        assertEquals(1, contacts.size());
        assertEquals("Dan Smith", contacts.get(0).name);
        assertEquals("+12015550104", contacts.get(0).phone);
        assertEquals("4", contacts.get(0).id);
    }

    @Test
    public void aPhotoAnsweredAfterAddContactScreenWasRebuiltLeavesItOpen() {
        ActivityController<AddContactScreen> add = Robolectric.buildActivity(AddContactScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), AddContactScreen.class)).setup();
        add.get().findViewById(R.id.ivChangePhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llSelectPhoto).performClick();
        assertEquals(10202, shadowOf(add.get()).getNextStartedActivityForResult().requestCode);
        // turned while the gallery was open: the new screen gets the gallery's answer
        add.recreate();
        shadowOf(add.get()).callOnActivityResult(10202, Activity.RESULT_OK, new Intent());
        assertFalse(add.get().isFinishing());
    }
}
