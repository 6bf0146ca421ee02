package com.fenrinia.gpstracking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarinix.fenrinia.api.agenda.StoreFactory;
import com.brarinix.fenrinia.api.dataAcquirer.LocationEngineTest;
import com.brarinix.fenrinia.api.locator.DeviceManager;
import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.ServerStandIn;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.StringKeys;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.fenrinia.gpstracking.R;
import com.fenrinia.gpstracking.app.ZmActivity;
import com.fenrinia.gpstracking.general.AccountManager;
import com.fenrinia.gpstracking.general.ZmApplication;
import com.fenrinia.gpstracking.ui.carouselPermissions.CarouselPermissionActivity;
import com.fenrinia.gpstracking.ui.factory.DrawerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

/** Sign-up and sign-in through the real screens, against the server stand-in (SMS and mail are read from its log). */
@RunWith(RobolectricTestRunner.class)
public class SignUpSignInTest {

    private ServerStandIn server;
    private final File log = new File("target/family-server-signup.log");
    private Context context;
    private SettingsStore settings;
    private ActivityController<Main> mainScreen;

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
        if (mainScreen != null) {
            mainScreen.pause().stop();
        }
        server.process.destroy();
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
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

    private Intent enterPhone(String dialCode, String number) throws Exception {
        return enterPhone(new Intent(context, PhoneInputActivity.class), dialCode, number);
    }

    /** PhoneInputActivity opened so: dial code and number typed, Send, confirmed; returns the SMS screen's intent. */
    private Intent enterPhone(Intent opened, String dialCode, String number) throws Exception {
        PhoneInputActivity input = Robolectric.buildActivity(PhoneInputActivity.class, opened).setup().get();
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

        // The family's first admin goes to the permission carousel, which then offers the first alerts.
        Intent next = setUpDevice(setup, "Anna");
        assertEquals(CarouselPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("firstSession", false));
        assertTrue(next.getBooleanExtra("needCreateAlerts", false));
    }

    @Test
    public void aNewUserSignsUpByEmailFromTheLoginScreenAndGoesOnToTheFirstSession() throws Exception {
        // The sign-in screens ask the location engine for a fix before the account brings its settings.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationEngineTest.newProcess();
        LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
        login.findViewById(R.id.btnSignUp).performClick();
        SignUp signUp = Robolectric.buildActivity(SignUp.class, awaitStarted(login)).setup().get();
        ((EditText) signUp.findViewById(R.id.etLogin)).setText("dora@example.org");
        ((EditText) signUp.findViewById(R.id.etPassword)).setText("secret7");
        signUp.findViewById(R.id.btnSignUp).performClick();
        Intent setup = awaitStarted(signUp);
        assertEquals(DeviceSetup.class.getName(), setup.getComponent().getClassName());
        assertFalse(settings.getValue("deviceId").isEmpty());
        assertTrue(setUpDevice(setup, "Dora").getBooleanExtra("firstSession", false));

        // DeviceSetup's cycle, on the account's settings, stores its fix.
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        await(() -> !locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(LocationEngineTest.fix(LocationManager.NETWORK_PROVIDER, 20, System.currentTimeMillis()));
        await(() -> !StoreFactory.getReadingStore(context).getReadingsBetween(0, Integer.MAX_VALUE).isEmpty());
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(1, StoreFactory.getReadingStore(context).getReadingsBetween(0, Integer.MAX_VALUE).size());
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    @Test
    public void theNameTypedInDeviceSetupReachesTheOtherMemberAndTheDrawerRowsOpen() throws Exception {
        String[] other = server.familyWithSecond(context, "Ben");
        setUpDevice(new Intent(context, DeviceSetup.class).putExtra("isSignUp", true), "Anna");
        assertEquals("Anna", server.deviceName(other, settings.getValue("deviceId")));

        Main main = openMain();
        assertEquals(MapSliderFragment.class.getName(), DrawerTest.open(main, context.getString(R.string.location_history)));
        assertEquals(SpeedAlertScreen.class.getName(), DrawerTest.open(main, context.getString(R.string.app_features_item_title_4)));
    }

    /**
     * As in a new process: an earlier test's Main was never stopped, and its fragments' tasks for
     * the end of a sync (which build their screens' DeviceAccountStatus) are still set.
     */
    static void forgetEarlierScreens() {
        ZmActivity.currentFragment = null;
        ZmApplication.setTask1A(null);
        ZmApplication.setTask1B(null);
        ZmApplication.setSyncFinishedTask(null);
    }

    private Main openMain() {
        forgetEarlierScreens();
        mainScreen = Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mainScreen.get();
    }

    @Test
    public void validatingThePhoneFromTheSideMenuKeepsTheDeviceAndOpensTheInvites() throws Exception {
        new AccountManager(context).signUp("eva@example.org", "secret7", new Handler(Looper.getMainLooper()));
        String[] device = { settings.getValue("deviceId"), settings.getValue("familyCode") };
        Main main = openMain();
        String invite = context.getString(R.string.invite_family_member);
        DrawerTest.open(main, invite);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class,
                enterPhone(awaitStarted(main), "49", "15155555555")).setup().get();
        ((EditText) sms.findViewById(R.id.etSmsCode)).setText(server.lastSmsCode("4915155555555"));
        sms.findViewById(R.id.btnValidateCode).performClick();
        await(() -> sms.isFinishing());
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertEquals(device[0], settings.getValue("deviceId"));
        assertEquals(device[1], settings.getValue("familyCode"));
        fetchDevices();
        assertEquals("+4915155555555", DeviceManager.getStore(context).getDevice().getPhoneNumber());
        assertEquals(InviteFragment.class.getName(), DrawerTest.open(main, invite));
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
    public void aPhoneWithADeviceSignsInAgainAsThatDeviceOrStartsANewFamily() throws Exception {
        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15144444444")).setup().get();
        typeCode(sms, server.lastSmsCode("4915144444444"));
        String[] first = { settings.getValue("deviceId"), settings.getValue("familyCode") };
        for (int newFamily = 0; newFamily < 2; newFamily++) {
            for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "familyCode" }) {
                settings.setValue(key, "");
            }
            sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15144444444")).setup().get();
            Intent choice = typeCode(sms, server.lastSmsCode("4915144444444"));
            assertEquals(first[0], choice.getStringExtra("deviceId"));
            SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class, choice).setup().get();
            login.findViewById(newFamily == 0 ? R.id.rlOldFamily : R.id.tvNewFamily).performClick();
            assertEquals(DeviceSetup.class.getName(), awaitStarted(login).getComponent().getClassName());
            assertEquals(newFamily == 0, first[0].equals(settings.getValue("deviceId")));
            assertEquals(newFamily == 0, first[1].equals(settings.getValue("familyCode")));
        }
    }

    @Test
    public void anInvalidNumberOrUncheckedTermsSendNoCode() throws Exception {
        PhoneInputActivity input = Robolectric.buildActivity(PhoneInputActivity.class).setup().get();
        EditText dial = input.findViewById(R.id.etPhoneCode);
        await(() -> dial.getText().length() > 0);
        dial.setText("49");
        ((EditText) input.findViewById(R.id.etPhoneNumber)).setText("123");
        input.findViewById(R.id.btnSendSms).performClick();
        assertTrue(dialogText().contains(context.getString(R.string.phone_input_invalid_own_number_message, "Germany")));

        ((EditText) input.findViewById(R.id.etPhoneNumber)).setText("15112345678");
        ((android.widget.CheckBox) input.findViewById(R.id.cbReadTerms)).setChecked(false);
        input.findViewById(R.id.btnSendSms).performClick();
        assertTrue(dialogText().contains(context.getString(R.string.phone_input_need_agree_with_terms)));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("phoneValidator"));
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

    /** DeviceSetup as opened so: the name typed, Next; returns the screen it goes on to. */
    private Intent setUpDevice(Intent opened, String name) throws Exception {
        DeviceSetup deviceSetup = Robolectric.buildActivity(DeviceSetup.class, opened).setup().get();
        ((EditText) deviceSetup.findViewById(R.id.etChildName)).setText(name);
        deviceSetup.findViewById(R.id.btnNext).performClick();
        return awaitStarted(deviceSetup);
    }

    @Test
    public void anSmsInvitationNamesTheInviterJoinsItsFamilyAndBothDevicesListEachOther() throws Exception {
        SmsCodeActivity sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15122222222")).setup().get();
        setUpDevice(typeCode(sms, server.lastSmsCode("4915122222222")), "Anna");
        String[] keys = { "deviceId", "deviceKey", "httpToken", "httpTokenTime", "familyCode" };
        String[] first = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            first[i] = settings.getValue(keys[i]);
        }
        assertEquals(true, ServerStandIn.sendPhoneInvite(context, "+4915133333333"));

        // The invited phone, on a device of its own.
        for (String key : keys) {
            settings.setValue(key, "");
        }
        DeviceManager.getStore(context).clearAll();
        sms = Robolectric.buildActivity(SmsCodeActivity.class, enterPhone("49", "15133333333")).setup().get();
        Intent choice = typeCode(sms, server.lastSmsCode("4915133333333"));
        assertEquals(SmsLoginActivity.class.getName(), choice.getComponent().getClassName());
        SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class, choice).setup().get();
        assertEquals(context.getString(R.string.sms_login_invitation_found).replace("|deviceName|", "Anna"),
                ((TextView) login.findViewById(R.id.tvFoundInvitation)).getText().toString());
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

    /** The texts of the dialog shown last, its message or its own view's. */
    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void anEmailSignInRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        new AccountManager(context).signUp("anna@example.org", "secret7", new Handler(Looper.getMainLooper()));
        String deviceId = settings.getValue("deviceId");
        assertFalse(deviceId.isEmpty());
        // the password is kept as a salted hash, not as its plain MD5
        assertFalse(settings.getValue("accountPasswordHash").contains(com.brarinix.fenrinia.api.util.ApiUtils.md5("secret7")));
        settings.setValue("httpToken", "");

        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etLogin)).setText("anna@example.org");
        ((EditText) signIn.findViewById(R.id.etPassword)).setText("wrong77");
        signIn.findViewById(R.id.btnDoSignIn).performClick();
        String refused = context.getString(R.string.signin_auth_error_message);
        await(() -> dialogText().contains(refused));
        assertTrue(dialogText().contains(refused));
        assertNull(shadowOf(signIn).getNextStartedActivity());

        ((EditText) signIn.findViewById(R.id.etPassword)).setText("secret7");
        signIn.findViewById(R.id.btnDoSignIn).performClick();
        assertEquals(DeviceSetup.class.getName(), awaitStarted(signIn).getComponent().getClassName());
        assertEquals(deviceId, settings.getValue("deviceId"));
        assertFalse(settings.getValue("httpToken").isEmpty());
    }

    @Test
    public void aSignInAnsweredWhileTheScreenIsAwayIsShownWhenItReturns() throws Exception {
        new AccountManager(context).signUp("anna@example.org", "secret7", new Handler(Looper.getMainLooper()));
        ActivityController<SignIn> screen = Robolectric.buildActivity(SignIn.class).setup();
        ((EditText) screen.get().findViewById(R.id.etLogin)).setText("anna@example.org");
        ((EditText) screen.get().findViewById(R.id.etPassword)).setText("wrong77");
        screen.get().findViewById(R.id.btnDoSignIn).performClick();
        screen.pause();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        screen.resume();
        String refused = context.getString(R.string.signin_auth_error_message);
        await(() -> dialogText().contains(refused));
        assertTrue(dialogText().contains(refused));
    }

    @Test
    public void aSignUpAnsweredWhileTheScreenIsAwayGoesOnWhenItReturns() throws Exception {
        ActivityController<SignUp> screen = Robolectric.buildActivity(SignUp.class).setup();
        ((EditText) screen.get().findViewById(R.id.etLogin)).setText("dora@example.org");
        ((EditText) screen.get().findViewById(R.id.etPassword)).setText("secret7");
        screen.get().findViewById(R.id.btnSignUp).performClick();
        screen.pause();
        await(() -> settings.getValue("deviceId") != null && !settings.getValue("deviceId").isEmpty());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        screen.resume();
        assertEquals(DeviceSetup.class.getName(), awaitStarted(screen.get()).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordFromSignUpSendsTheResetRequestForAKnownEmailOnly() throws Exception {
        new AccountManager(context).signUp("ben@example.org", "secret7", new Handler(Looper.getMainLooper()));
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.tvForgotPass).performClick();
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, awaitStarted(signUp)).setup().get();
        String[] expected = { context.getString(R.string.pass_recovery_ok_message), context.getString(R.string.pass_forget_error) };
        String[] email = { "ben@example.org", "nobody@example.org" };
        for (int i = 0; i < 2; i++) {
            ((EditText) forgot.findViewById(R.id.etLogin)).setText(email[i]);
            forgot.findViewById(R.id.btnContinue).performClick();
            String shown = expected[i];
            await(() -> dialogText().contains(shown));
            assertTrue(dialogText().contains(shown));
        }
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("ben@example.org"));
    }

    @Test
    public void aFamilyCodeSignUpJoinsTheFamilyAsAChildWhoOpensTheAgendaAndAnUnknownCodeIsRefused() throws Exception {
        new AccountManager(context).signUp("carl@example.org", "secret7", new Handler(Looper.getMainLooper()));
        setUpDevice(new Intent(context, DeviceSetup.class).putExtra("isSignUp", true), "Carl");
        String familyCode = settings.getValue("familyCode");
        String firstDevice = settings.getValue("deviceId");
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "familyCode" }) {
            settings.setValue(key, "");
        }

        LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
        // the server refuses the code: authentication failed, not a connection error
        String refused = context.getString(R.string.signin_auth_error_message);
        for (String code : new String[] { "NOSUCH", familyCode }) {
            enterFamilyCode(login, code);
            if (code.equals("NOSUCH")) {
                await(() -> dialogText().contains(refused));
                assertTrue(dialogText().contains(refused));
                assertTrue(settings.getValue("deviceId").isEmpty());
            }
        }
        Intent setup = awaitStarted(login);
        assertEquals(DeviceSetup.class.getName(), setup.getComponent().getClassName());
        assertTrue(setup.getBooleanExtra("byFamilyCode", false));
        assertEquals(familyCode, settings.getValue("familyCode"));
        assertFalse(settings.getValue("deviceId").isEmpty());
        assertFalse(firstDevice.equals(settings.getValue("deviceId")));

        setUpDevice(setup, "Finn");
        assertEquals("child15", DeviceManager.getStore(context).getDevice().getCfgProperty("deviceUserType"));
        Main main = openMain();
        assertEquals(AgendaFragment.class.getName(), DrawerTest.open(main, context.getString(R.string.agenda_list_title)));
    }

    @Test
    public void aFamilyCodeFoundInAnSmsIsOfferedInTheCodeDialogAndJoinsOnlyWhenConfirmed() throws Exception {
        new AccountManager(context).signUp("erin@example.org", "secret7", new Handler(Looper.getMainLooper()));
        String familyCode = settings.getValue("familyCode");
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "familyCode" }) {
            settings.setValue(key, "");
        }
        SmsInbox.body = "Join my family: https://family-locator.example/join?c=T" + familyCode;
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);

        LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getValue("deviceId").isEmpty());
        login.findViewById(R.id.btnHaveInvitation).performClick();
        android.app.AlertDialog codeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(familyCode, findEditText(codeDialog.getWindow().getDecorView()).getText().toString());
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DeviceSetup.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertEquals(familyCode, settings.getValue("familyCode"));
    }

    /** The phone's SMS inbox: one message, from last minute. */
    public static final class SmsInbox extends android.content.ContentProvider {
        static String body;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor inbox = new android.database.MatrixCursor(new String[] { "date", "body", "address" });
            inbox.addRow(new Object[] { System.currentTimeMillis() - 60000, body, "+4915100000000" });
            return inbox;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }
    }

    @Test
    public void aGoogleAccountPickedWhileTheClientIsConnectedSignsUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.gButtonBackground).performClick();
        Intent chooser = shadowOf(signUp).getNextStartedActivity();
        shadowOf(signUp).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "gina@example.org"));
        assertEquals(DeviceSetup.class.getName(), awaitStarted(signUp).getComponent().getClassName());
        assertFalse(settings.getValue("deviceId").isEmpty());
    }

    private static void enterFamilyCode(LoginMethodActivity login, String code) {
        login.findViewById(R.id.btnHaveInvitation).performClick();
        android.app.AlertDialog codeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(codeDialog.getWindow().getDecorView()).setText(code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aFullFamilysCodeSaysSoAndItsDialogOpensThePaymentGateways() throws Exception {
        new AccountManager(context).signUp("dora@example.org", "secret7", new Handler(Looper.getMainLooper()));
        String familyCode = settings.getValue("familyCode");
        for (int member = 2; member <= 8; member++) {
            server.post("/api/register", "data", "{\"deviceName\":\"Member " + member + "\"}", "familyCode", familyCode);
        }
        for (String key : new String[] { "deviceId", "deviceKey", "httpToken", "familyCode" }) {
            settings.setValue(key, "");
        }

        LoginMethodActivity login = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
        enterFamilyCode(login, familyCode);
        String full = context.getString(R.string.no_free_slots_msg);
        await(() -> dialogText().contains(full));
        assertTrue(dialogText().contains(full));
        assertTrue(settings.getValue("deviceId").isEmpty());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(com.fenrinia.gpstracking.ui.payment.GatewaysListActivity.class.getName(),
                awaitStarted(login).getComponent().getClassName());
    }

    @Test
    public void openingSignInAsksTheLocationEngineForAFix() throws Exception {
        Robolectric.buildActivity(SignIn.class).setup();
        await(() -> engineCycleStarted());
        assertTrue(engineCycleStarted());
    }

    /** The location engine's cycle says so in the log when it starts. */
    private static boolean engineCycleStarted() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("getLocationUpdates(): Entered method".equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
