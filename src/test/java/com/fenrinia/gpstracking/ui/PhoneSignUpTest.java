package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.account.PhoneInviter;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.UserProfiles;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up by phone through the real screens, against the server stand-in (the SMS is read from its log). */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

    private ServerStandIn server;
    private final File log = new File("target/family-server-signup.log");
    private Context context;
    private SettingsStore settings;

    @Before
    public void startServer() throws Exception {
        server = new ServerStandIn(log);
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, server.base);
        settings.setValue("phoneValidatorURL", server.base + "/attendants/phoneValidator.php");
        settings.setValue("phoneInviteURL", server.base + "/attendants/addPhoneInvite.php");
    }

    @After
    public void stopServer() {
        server.process.destroy();
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Intent awaitStarted(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no screen opened from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** PhoneInputActivity: dial code and number typed, Send, confirmed; returns the SMS screen's intent. */
    private Intent enterPhone(String dialCode, String number) throws Exception {
        PhoneInputActivity input = Robolectric.buildActivity(PhoneInputActivity.class).setup().get();
        EditText dial = input.findViewById(R.id.etPhoneCode);
        await(() -> dial.getText().length() > 0);
        ((EditText) input.findViewById(R.id.etPhoneCode)).setText(dialCode);
        ((EditText) input.findViewById(R.id.etPhoneNumber)).setText(number);
        input.findViewById(R.id.btnSendSms).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sms = awaitStarted(input);
        assertEquals(SmsCodeActivity.class.getName(), sms.getComponent().getClassName());
        return sms;
    }

    private Intent typeCode(SmsCodeActivity screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.etSmsCode)).setText(code);
        screen.findViewById(R.id.btnValidateCode).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                || screen.findViewById(R.id.btnValidateCode).isEnabled());
        return next[0];
    }

    @Test
    public void aNewUserSignsUpByPhoneAndReachesMain() throws Exception {
        Intent smsIntent = enterPhone("49", "15112345678");
        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, smsIntent).setup().get();
        Intent setup = typeCode(sms, server.lastSmsCode("4915112345678"));
        assertEquals(DeviceSetup.class.getName(), setup.getComponent().getClassName());
        assertFalse(settings.getValue("deviceId").isEmpty());
        assertFalse(settings.getValue("httpToken").isEmpty());

        DeviceSetup deviceSetup = Robolectric.buildActivity(DeviceSetup.class, setup).setup().get();
        ((EditText) deviceSetup.findViewById(R.id.etChildName)).setText("Anna");
        deviceSetup.findViewById(R.id.btnNext).performClick();
        Intent carousel = awaitStarted(deviceSetup);
        assertEquals(CarouselPermissionActivity.class.getName(), carousel.getComponent().getClassName());
        assertTrue(carousel.getBooleanExtra("firstSession", false));
    }

    @Test
    public void aWrongSmsCodeIsRefusedAndTheUserCanTryAgain() throws Exception {
        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15187654321")).setup().get();
        String code = server.lastSmsCode("4915187654321");
        assertNull(typeCode(sms, code.equals("111111") ? "222222" : "111111"));
        assertEquals("", ((EditText) sms.findViewById(R.id.etSmsCode)).getText().toString());
        assertEquals(DeviceSetup.class.getName(), typeCode(sms, code).getComponent().getClassName());
    }

    @Test
    public void anEmptyNameInDeviceSetupIsRefused() throws Exception {
        DeviceSetup deviceSetup = Robolectric.buildActivity(DeviceSetup.class,
                new Intent(context, DeviceSetup.class).putExtra("isSignUp", true)).setup().get();
        ((EditText) deviceSetup.findViewById(R.id.etChildName)).setText("");
        deviceSetup.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, deviceSetup.findViewById(R.id.tvPhoneNameError).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(deviceSetup).getNextStartedActivity());
    }

    @Test
    public void anSmsInvitationJoinsTheInvitingFamilyAndBothDevicesListEachOther() throws Exception {
        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15122222222")).setup().get();
        typeCode(sms, server.lastSmsCode("4915122222222"));
        String[] keys = { "deviceId", "deviceKey", "httpToken", "httpTokenTime", "familyCode" };
        String[] first = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            first[i] = settings.getValue(keys[i]);
        }
        Boolean[] sent = new Boolean[1];
        new PhoneInviter.Builder(context).setPhoneNumber("+4915133333333").setFromName("Mum")
                .setProfile(UserProfiles.Profile.CHILD).setListener(new PhoneInviter.InviteListener() {
                    public void onInviteSent() { sent[0] = true; }
                    public void onInviteFailed() { sent[0] = false; }
                }).build().sendInvite();
        await(() -> sent[0] != null);
        assertEquals(true, sent[0]);

        // The invited phone, on a device of its own.
        for (String key : keys) {
            settings.setValue(key, "");
        }
        DeviceManager.getStore(context).clearAll();
        sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15133333333")).setup().get();
        Intent choice = typeCode(sms, server.lastSmsCode("4915133333333"));
        assertEquals(SmsLoginActivity.class.getName(), choice.getComponent().getClassName());
        SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class, choice).setup().get();
        login.findViewById(R.id.btnNext).performClick();
        assertEquals(DeviceSetup.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals("yes", settings.getValue("signupByInvitation"));
        assertEquals(first[4], settings.getValue("familyCode"));
        String second = settings.getValue("deviceId");

        fetchDevices();
        assertNotNull(DeviceManager.getInstance(context).getDevice(first[0]));
        DeviceManager.getStore(context).clearAll();
        for (int i = 0; i < keys.length; i++) {
            settings.setValue(keys[i], first[i]);
        }
        fetchDevices();
        assertNotNull(DeviceManager.getInstance(context).getDevice(second));
    }

    private void fetchDevices() throws Exception {
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.fetchDevices();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
