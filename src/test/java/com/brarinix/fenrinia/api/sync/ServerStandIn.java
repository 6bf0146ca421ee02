package com.brarinix.fenrinia.api.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarinix.fenrinia.api.account.PhoneSignIn;
import com.brarinix.fenrinia.api.account.PhoneValidator;
import com.brarinix.fenrinia.api.request.AuthMethod;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

/** The server stand-in (stubs/server) as a child process on a free port, logging to a file. */
public final class ServerStandIn {

    public final Process process;
    public final String base;

    public ServerStandIn(File log) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/FamilyServer.java", String.valueOf(port))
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

    /** Runs the main looper until done answers true (six seconds at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
