package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brarinix.fenrinia.api.sync.ServerStandIn.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.fenrinia.gpstracking.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inviting by phone from the menu's invite screen, against the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class InviteFragmentTest {

    private Process server;
    private final File log = new File("target/family-server-invite.log");
    private SettingsStore settings;
    private final Object[] result = new Object[2];
    private ActivityController<Main> controller;

    @Before
    public void startServerAndSignUp() throws Exception {
        ServerStandIn standIn = new ServerStandIn(log);
        server = standIn.process;
        Context context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, standIn.base);
        settings.setValue("phoneValidatorURL", standIn.base + "/attendants/phoneValidator.php");
        settings.setValue("phoneInviteURL", standIn.base + "/attendants/addPhoneInvite.php");
        signUp(null);
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.destroy();
    }

    private void signUp(String inviteHash) throws Exception {
        assertTrue(ServerStandIn.signUp(RuntimeEnvironment.getApplication(), null, inviteHash));
    }

    private String serverLog() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    /** Opens the invite screen as the menu does and sends an invite to the given number. */
    private Main sendInvite(String name, String phone) {
        controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.openFragment(new InviteFragment(), Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.etName)).setText(name);
        ((EditText) main.findViewById(R.id.etPhoneNumber)).setText(phone);
        main.findViewById(R.id.btnSendInvitation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The invited phone proves its number by the SMS code; the server hands it its invites. */
    private List<?> invitesOf(String phone) throws Exception {
        PhoneValidator validator = ServerStandIn.validator(RuntimeEnvironment.getApplication(), phone, result);
        validator.checkPhone();
        await(() -> result[0] != null);
        Matcher sms = Pattern.compile("SMS to \\+" + phone + ": your validation code is (\\d+)").matcher(serverLog());
        assertTrue(sms.find());
        result[0] = null;
        validator.setToken(sms.group(1));
        validator.validateToken();
        await(() -> result[0] != null);
        return (List<?>) result[1];
    }

    @Test
    public void aChildInvitedByPhoneJoinsTheFamilyWithTheInvite() throws Exception {
        String familyCode = settings.getValue("familyCode");
        String inviter = settings.getValue("deviceId");
        Main main = sendInvite("Tom", "2015550123");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Sent: the invite link is offered for sharing too.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(serverLog().contains("SMS to +12015550123:"));
        assertTrue(serverLog().contains("\"phoneNumber\":\"+12015550123\",\"fromName\":\"\",\"profile\":\"child17\""));

        // Now the invited phone, on a device of its own.
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "httpTokenTime", "familyCode" }) {
            settings.setValue(key, "");
        }
        List<?> invites = invitesOf("12015550123");
        assertEquals(1, invites.size());
        signUp(((AuthMethod) invites.get(0)).getValidationHash());
        assertEquals(familyCode, settings.getValue("familyCode"));
        assertFalse(inviter.equals(settings.getValue("deviceId")));

    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNumberAlreadyInTheFamilyAsksFirst() throws Exception {
        DeviceManager.getStore(RuntimeEnvironment.getApplication()).saveJson("1999", new JSONObject(
                "{\"deviceId\":\"1999\",\"deviceName\":\"Dad\",\"cfg\":{\"phoneLineNumber\":\"+12015550123\"}}"));
        Main main = sendInvite("Dad", "2015550123");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.phone_input_already_in_family_message), messageOf(dialog));
        assertFalse(serverLog().contains("addPhoneInvite"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> serverLog().contains("SMS to +12015550123:"));
    }

    @Test
    public void anInviteTheServerRefusesIsReportedNotSent() throws Exception {
        settings.setValue("deviceKey", "not-the-key");
        Main main = sendInvite("Tom", "2015550123");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.sms_invite_not_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPickedContactFillsTheNameAndNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        long id = AddressBook.install().add("Ann", "+442079460958", null);
        Main main = sendInvite("", "");
        main.findViewById(R.id.btnSelectContact).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(
                android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, id)));
        assertEquals("Ann", ((EditText) main.findViewById(R.id.etName)).getText().toString());
        assertEquals("+44", ((EditText) main.findViewById(R.id.etPhoneCode)).getText().toString());
        assertEquals("2079460958", ((EditText) main.findViewById(R.id.etPhoneNumber)).getText().toString());

        // an edit keeps it a number of the contact's country
        ((EditText) main.findViewById(R.id.etPhoneNumber)).setText("20 7946 0958");
        main.findViewById(R.id.btnSendInvitation).performClick();
        await(() -> serverLog().contains("addPhoneInvite"));
        assertTrue(serverLog().contains("\"phoneNumber\":\"+442079460958\""));
    }

    @Test
    public void anErasedNumberIsNotInvited() throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.openFragment(new InviteFragment(), Boolean.FALSE);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.etName)).setText("Tom");
        ((EditText) main.findViewById(R.id.etPhoneNumber)).setText("2015550123");
        ((EditText) main.findViewById(R.id.etPhoneNumber)).setText("");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btnSendInvitation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // nothing is sent, and no sending or confirming dialog opens
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    @Test
    public void anInvalidNumberIsRefused() throws Exception {
        Main main = sendInvite("Tom", "555123");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(messageOf(dialog).contains("United States"));
        assertFalse(serverLog().contains("addPhoneInvite"));
    }
}
