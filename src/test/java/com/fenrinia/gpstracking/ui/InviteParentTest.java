package com.fenrinia.gpstracking.ui;

import static com.brarinix.fenrinia.api.sync.ServerStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.countrypicker.Country;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Inviting a parent by phone (the menu's InviteFragment2, the chat's older InviteParentFragment). */
@RunWith(RobolectricTestRunner.class)
public class InviteParentTest {

    private ServerStandIn server;
    private final File log = new File("target/family-server-invite-parent.log");
    private ActivityController<Main> controller;

    @Before
    public void startServerAndSignUp() throws Exception {
        server = new ServerStandIn(log);
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        settings.setValue("phoneInviteURL", server.base + "/attendants/addPhoneInvite.php");
        assertTrue(ServerStandIn.signUp(context, null, null));
        settings.setValue("phoneValidated", "true");
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.process.destroy();
    }

    private String serverLog() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    private void send(Main main, String name, String phone) {
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.etName)).setText(name);
        ((EditText) main.findViewById(R.id.etPhoneNumber)).setText(phone);
        main.findViewById(R.id.btnSendInvitation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenusInviteSendsTheInviteAndOffersItsLink() throws Exception {
        Main main = controller.get();
        main.getToolbarFactory().getDrawerToggle().openDeviceInvite();
        send(main, "Dad", "2015550123");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(serverLog().contains("\"phoneNumber\":\"+12015550123\",\"fromName\":\"\",\"profile\":\"child17\""));
    }

    @Test
    public void aPickedContactOfAnotherCountryIsInvitedInItsCountryAfterAnEdit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        long id = AddressBook.install().add("Ann", "+442079460958", null);
        Main main = controller.get();
        main.getToolbarFactory().getDrawerToggle().openDeviceInvite();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnSelectContact).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id)));
        send(main, "Ann", "20 7946 0958");
        await(() -> serverLog().contains("addPhoneInvite"));
        assertTrue(serverLog().contains("\"phoneNumber\":\"+442079460958\""));
    }

    @Test
    public void theChatsInviteSendsAParentInviteAndOpensTheSmsApp() throws Exception {
        Main main = controller.get();
        main.addFragment(new InviteParentFragment(), false);
        send(main, "Mum", "2015550124");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 201-555-0124", sms.getData().toString());
        assertTrue(serverLog().contains("\"phoneNumber\":\"+12015550124\",\"fromName\":\"\",\"profile\":\"admin\""));
    }

    @Test
    public void theCountryPickedForTheChatsInviteFillsItsCode() {
        Main main = controller.get();
        main.addFragment(new InviteParentFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.etPhoneCode).performClick();
        Country portugal = new Country();
        portugal.dialCode = "351";
        portugal.countryCode = "PT";
        CountryPickerActivity.selectedCountry = portugal;
        shadowOf(main).receiveResult(new Intent(main, CountryPickerActivity.class), Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+351", ((EditText) main.findViewById(R.id.etPhoneCode)).getText().toString());
    }
}
