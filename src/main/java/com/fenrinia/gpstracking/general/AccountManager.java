package com.fenrinia.gpstracking.general;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The e-mail account of this device. SignUp registers it as a new family with the e-mail, a salted
 * hash of the password and the profile taken from Google or Facebook; SignIn signs this device in
 * again with them (the server stand-in keeps no passwords, so the check is against the ones
 * registered here). LoginMethodActivity joins a family by its code. The result goes to the
 * handler as message 1 (done), 3 (wrong e-mail or password, or a code or device the server does
 * not know), 4 (the family has no free slot) or 0 (no answer from the server).
 */
public final class AccountManager {

    public static final class AccountInfo {
        public String email;
    }

    private final SettingsStore settings;
    private final Context context;
    private String displayName, gender, givenName, familyName, birthday, facebookId;

    public AccountManager(Context context) {
        this.context = context;
        settings = SettingsStoreFactory.create(context);
    }

    public AccountInfo getAccountInfo() {
        AccountInfo info = new AccountInfo();
        info.email = settings.getValue("accountEmail");
        return info;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /** The message for the register or sign-in just done: DeviceSync keeps the server's answer. */
    private int result(DeviceSync sync) {
        if (!TextUtils.isEmpty(settings.getValue("accountLastSyncTime"))) {
            return 1;
        }
        int status = sync == null ? -1 : sync.getLastStatus();
        if (status == 403 || status == 404 || status == 421) {
            return 3;
        }
        return status == 409 ? 4 : 0;
    }

    /** Joins the family of the code (LoginMethodActivity). Runs on the caller's thread. */
    public void signUpWithCode(String code, Handler handler) {
        // DeviceSync.register sends the familyCode setting: the device joins that family.
        String ownCode = settings.getValue("familyCode");
        settings.setValue("familyCode", code);
        settings.setValue("accountLastSyncTime", "");
        DeviceSync sync = null;
        try {
            sync = SyncFactory.getAccountSync(context);
            sync.disable();
            sync.register();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "signUpWithCode(): " + e.getMessage());
        }
        int result = result(sync);
        if (result != 1) {
            // a refused code is not kept for the next registration
            settings.setValue("familyCode", ownCode == null ? "" : ownCode);
        }
        handler.sendEmptyMessage(result);
    }

    /** Runs on the caller's thread (SignUp starts one). */
    public void signUp(String email, String password, Handler handler) {
        String passwordHash = passwordHash(password, null);
        settings.setValue("accountEmail", email);
        settings.setValue("accountPasswordHash", passwordHash);
        settings.setValue("accountLastSyncTime", "");
        DeviceSync sync = null;
        try {
            sync = SyncFactory.getAccountSync(context);
            sync.disable();
            sync.register("email", email, "passwordHash", passwordHash, "displayName", displayName,
                    "gender", gender, "givenName", givenName, "familyName", familyName, "birthday", birthday,
                    "facebookId", facebookId);
        } catch (Exception e) {
            Logger.error(getClass().getName(), "signUp(): " + e.getMessage());
        }
        handler.sendEmptyMessage(result(sync));
    }

    /**
     * Account Kit's phone sign-up (FacebookAccountHandlerActivity): PhoneSignIn registers this
     * device with its phone as a new family. Message 1 when done, 0 when not.
     */
    public void signUp(String phoneNumber, String accountKitId, final Handler handler, String profile) {
        PhoneSignIn signIn = new PhoneSignIn(context);
        signIn.setCmd(1);
        signIn.setPhoneNumber(phoneNumber);
        signIn.setListener(new PhoneSignIn.Listener() {
            public void onComplete() {
                handler.sendEmptyMessage(1);
            }

            public void onError() {
                handler.sendEmptyMessage(0);
            }
        });
        signIn.signInUp();
    }

    /** Runs on the caller's thread (SignIn starts one). */
    public void signIn(String email, String password, Handler handler) {
        if (TextUtils.isEmpty(settings.getValue("deviceId")) || !email.equalsIgnoreCase(settings.getValue("accountEmail"))
                || !passwordHash(password, settings.getValue("accountPasswordHash")).equals(settings.getValue("accountPasswordHash"))) {
            handler.sendEmptyMessage(3);
            return;
        }
        settings.setValue("accountLastSyncTime", "");
        DeviceSync sync = null;
        try {
            sync = SyncFactory.getAccountSync(context);
            sync.disable();
            sync.signIn();
        } catch (Exception e) {
            Logger.error(getClass().getName(), "signIn(): " + e.getMessage());
        }
        handler.sendEmptyMessage(result(sync));
    }

    /**
     * "salt:hash" in hex: PBKDF2 of the password with the salt before the colon of saltedHash, or
     * with a new random salt when there is none.
     */
    private static String passwordHash(String password, String saltedHash) {
        String salt;
        if (TextUtils.isEmpty(saltedHash) || saltedHash.indexOf(':') < 0) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            salt = String.format("%032x", new BigInteger(1, random));
        } else {
            salt = saltedHash.substring(0, saltedHash.indexOf(':'));
        }
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded();
            return salt + ":" + String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
