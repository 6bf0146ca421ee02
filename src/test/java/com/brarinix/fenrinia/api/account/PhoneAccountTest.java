package com.brarinix.fenrinia.api.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static com.brarinix.fenrinia.api.sync.ServerStandIn.await;

import android.content.Context;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.StringKeys;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-up by SMS code and phone invites against the server stand-in (stubs/server); the "SMS"
 * is read from the server's log.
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

    private boolean signUp(String validationHash, String inviteHash) throws Exception {
        return ServerStandIn.signUp(context, validationHash, inviteHash);
    }

    @Test
    public void aValidatedPhoneRegistersInvitesAndTheInvitedPhoneJoins() throws Exception {
        PhoneValidator validator = validator("4915112345678");
        String hash = (String) validate(validator, smsCode(validator, "4915112345678"));
        assertEquals(32, hash.length());
        assertEquals(true, signUp(hash, null));
        assertNotNull(settings.getValue("deviceId"));
        assertNotNull(settings.getValue("deviceKey"));
        assertNotNull(settings.getValue("httpToken"));
        String familyCode = settings.getValue("familyCode");
        String firstDevice = settings.getValue("deviceId");

        assertEquals(true, ServerStandIn.sendPhoneInvite(context, "+4915199999999"));

        // Now the invited phone, on a device of its own.
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "httpTokenTime", "familyCode" }) {
            settings.setValue(key, "");
        }
        validator = validator("4915199999999");
        validate(validator, smsCode(validator, "4915199999999"));
        List<?> invites = (List<?>) result[1];
        assertEquals(1, invites.size());
        assertEquals(true, signUp((String) result[0], ((AuthMethod) invites.get(0)).getValidationHash()));
        assertEquals(familyCode, settings.getValue("familyCode"));
        assertNotEquals(firstDevice, settings.getValue("deviceId"));
    }

    @Test
    public void aWrongCodeIsRefusedAndAnUnknownHashDoesNotRegister() throws Exception {
        PhoneValidator validator = validator("4915112345678");
        String code = smsCode(validator, "4915112345678");
        assertEquals(403, validate(validator, code.equals("111111") ? "222222" : "111111"));
        assertFalse(signUp("not-a-validation-hash", null));
    }
}
