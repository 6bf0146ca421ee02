package com.brarinix.fenrinia.api.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarinix.fenrinia.api.account.PhoneInviter;
import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.request.AuthMethod;
import com.brarinix.fenrinia.api.util.UserProfiles;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;
import java.util.List;
import java.util.concurrent.Callable;

/** The server stand-in (stubs/server) as a child process on a free port, logging to a file. */
public final class ServerStandIn {

    public final Process process;
    public final String base;
    private final File log;

    /** stateFile: an optional state file that the server starts from (its campaigns, FAQ, ...). */
    public ServerStandIn(File log, String... stateFile) throws Exception {
        this.log = log;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/FamilyServer.java", String.valueOf(port), stateFile.length > 0 ? stateFile[0] : "")
                .redirectErrorStream(true).redirectOutput(log).start();
        base = "http://127.0.0.1:" + port;
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    /** The last validation code that the server "sent" by SMS to +phone, read from its log. */
    public String lastSmsCode(String phone) throws Exception {
        Matcher sms = Pattern.compile("SMS to \\+" + phone + ": your validation code is (\\d+)")
                .matcher(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        String code = null;
        while (sms.find()) {
            code = sms.group(1);
        }
        return code;
    }

    /** A request of another family device, sent as the app would: a form of name/value pairs. */
    public JSONObject post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Runs the main looper until done answers true (twenty seconds at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Makes this device a family's first member on this server, then registers a second device of
     * that family (played by the test) and syncs the family; returns the second's credentials as
     * name/value pairs (deviceId, deviceKey, token) for post.
     */
    public String[] familyWithSecond(Context context, String name) throws Exception {
        com.brarinix.fenrinia.api.preferences.SettingsStore settings = com.brarinix.fenrinia.api.preferences.SettingsStoreFactory.create(context);
        settings.setValue(StringKeys.BASE_URL_SETTING, base);
        DeviceSync account = SyncFactory.getAccountSync(context);
        account.disable();
        account.runSync();
        JSONObject device = post("/api/register", "data", "{\"deviceName\":\"" + name + "\"}",
                "familyCode", settings.getValue("familyCode")).getJSONObject("data");
        String[] second = { "deviceId", device.getString("deviceId"), "deviceKey", device.getString("deviceKey"),
                "token", post("/api/signIn", "deviceId", device.getString("deviceId"),
                        "deviceKey", device.getString("deviceKey")).getJSONObject("token").getString("key") };
        account.fetchDevices();
        return second;
    }

    /** The name of the device as another member (its credentials as from familyWithSecond) gets it in its sync. */
    public String deviceName(String[] member, String deviceId) throws Exception {
        org.json.JSONArray devices = post("/api/account", "cmd", "GET", member[0], member[1], member[2], member[3],
                member[4], member[5]).getJSONObject("data").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (deviceId.equals(devices.getJSONObject(i).getString("deviceId"))) {
                return devices.getJSONObject(i).optString("deviceName");
            }
        }
        return null;
    }

    /** Registers this device with the server, as the sign-up screens do; true when it joined. */
    public static boolean signUp(Context context, String validationHash, String inviteHash) throws Exception {
        PhoneSignIn signIn = new PhoneSignIn(context);
        signIn.setCmd(1);
        signIn.setValidationHash(validationHash);
        signIn.setInviteValidationHash(inviteHash);
        final Boolean[] done = new Boolean[1];
        signIn.setListener(new PhoneSignIn.Listener() {
            public void onComplete() { done[0] = true; }
            public void onError() { done[0] = false; }
        });
        signIn.signInUp();
        await(() -> done[0] != null);
        return done[0];
    }

    /** Sends a child's SMS invite from "Mum" to the phone through PhoneInviter; true when it was sent. */
    public static boolean sendPhoneInvite(Context context, String phone) throws Exception {
        final Boolean[] sent = new Boolean[1];
        new PhoneInviter.Builder(context).setPhoneNumber(phone).setFromName("Mum")
                .setProfile(UserProfiles.Profile.CHILD).setListener(new PhoneInviter.InviteListener() {
                    public void onInviteSent() { sent[0] = true; }
                    public void onInviteFailed() { sent[0] = false; }
                }).build().sendInvite();
        await(() -> sent[0] != null);
        return sent[0];
    }

    /**
     * A validator for the phone whose answers land in result: [0] the check's channel (or minus the
     * error), then the validation hash (or the error); [1] the phone's invites.
     */
    public static PhoneValidator validator(Context context, String phone, final Object[] result) {
        PhoneValidator validator = new PhoneValidator(context);
        validator.setPhoneNumber(phone);
        validator.setCheckListener(new PhoneValidator.CheckPhoneListener() {
            public void onSuccess(String phoneNumber, int channel) { result[0] = channel; }
            public void onError(int errorCode) { result[0] = -errorCode; }
        });
        validator.setValidateListener(new PhoneValidator.ValidateTokenListener() {
            public void onSuccess(String hash, String deviceId, String key, List<AuthMethod> invites) {
                result[0] = hash;
                result[1] = invites;
            }
            public void onError(int errorCode) { result[0] = errorCode; }
        });
        return validator;
    }
}
