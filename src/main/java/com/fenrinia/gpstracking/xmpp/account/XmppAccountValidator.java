package com.fenrinia.gpstracking.xmpp.account;

import android.content.Context;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.fenrinia.gpstracking.xmpp.XmppChatManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.io.IOException;
import java.util.HashMap;

/**
 * The device's chat account: the "deviceId" setting is its user name and "deviceKey" its
 * password, on the server that the settings "xmppHost", "xmppPort" and "xmppDomain" name. The
 * connection requires TLS, with the server's certificate checked against the domain.
 */
public final class XmppAccountValidator {

    private final Context context;
    private final SettingsStore settings;

    public XmppAccountValidator(Context context) {
        this.context = context.getApplicationContext();
        this.settings = SettingsStoreFactory.create(this.context);
    }

    /** Whether the chat is connected and logged in with this device's account. */
    public boolean isConnected() {
        return XmppChatManager.getInstance(context).isConnected();
    }

    /**
     * Connects and logs in, creating the account on the server when it does not exist yet.
     * Blocks: call it off the main thread.
     */
    public XMPPTCPConnection login() throws XMPPException, SmackException, IOException {
        String user = settings.getValue("deviceId");
        String password = settings.getValue("deviceKey");
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            throw new SmackException("This device has no chat account yet");
        }
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password)
                .setServiceName(setting("xmppDomain", "localhost"))
                .setHost(setting("xmppHost", "127.0.0.1"))
                .setPort(Integer.parseInt(setting("xmppPort", "5222")))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setResource("android")
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.connect();
        boolean loggedIn = false;
        try {
            connection.login();
            loggedIn = true;
        } catch (SASLErrorException e) {
            // The first login of a new device: the server does not know the account yet. It is
            // created on a stream of its own, then the device logs in on a fresh one.
            connection.disconnect();
            XMPPTCPConnection registration = new XMPPTCPConnection(config);
            try {
                registration.connect();
                AccountManager accounts = AccountManager.getInstance(registration);
                accounts.sensitiveOperationOverInsecureConnection(true);
                accounts.createAccount(user, password, new HashMap<String, String>());
            } finally {
                registration.disconnect();
            }
            connection = new XMPPTCPConnection(config);
            connection.connect();
            connection.login();
            loggedIn = true;
        } finally {
            if (!loggedIn) {
                connection.disconnect();
            }
        }
        return connection;
    }

    private String setting(String key, String fallback) {
        String value = settings.getValue(key);
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
