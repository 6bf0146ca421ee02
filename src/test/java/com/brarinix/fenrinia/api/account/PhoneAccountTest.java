package com.brarinix.fenrinia.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.brarinix.fenrinia.api.sync.ServerStandIn.await;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone check's refusals against the server stand-in (stubs/server); the "SMS" is read from
 * the server's log. SignUpSignInTest signs up and joins by SMS invitation through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    private ServerStandIn standIn;
    private final File log = new File("target/family-server-account.log");
    private Context context;
    private SettingsStore settings;
    private final Object[] result = new Object[2];

    @Before
    public void startServer() throws Exception {
        standIn = new ServerStandIn(log);
        String base = standIn.base;
        context = RuntimeEnvironment.getApplication();
        settings = SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, base);
        settings.setValue("phoneValidatorURL", base + "/attendants/phoneValidator.php");
        settings.setValue("phoneInviteURL", base + "/attendants/addPhoneInvite.php");
    }

    @After
    public void stopServer() {
        standIn.process.destroy();
    }

    private PhoneValidator validator(String phone) {
        return ServerStandIn.validator(context, phone, result);
    }

    /** Asks for a code and returns the one the server "sent" by SMS. */
    private String smsCode(PhoneValidator validator, String phone) throws Exception {
        result[0] = null;
        validator.checkPhone();
        await(() -> result[0] != null);
        assertEquals(1, result[0]);
        return standIn.lastSmsCode(phone);
    }

    private Object validate(PhoneValidator validator, String code) throws Exception {
        result[0] = null;
        validator.setToken(code);
        validator.validateToken();
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void aWrongCodeIsRefusedAndAnUnknownHashDoesNotRegister() throws Exception {
        PhoneValidator validator = validator("4915112345678");
        String code = smsCode(validator, "4915112345678");
        assertEquals(403, validate(validator, code.equals("111111") ? "222222" : "111111"));
        assertFalse(ServerStandIn.signUp(context, "not-a-validation-hash", null));
    }
}
