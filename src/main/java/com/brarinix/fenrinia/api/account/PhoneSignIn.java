package com.brarinix.fenrinia.api.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brarinix.fenrinia.api.preferences.SettingsStore;
import com.brarinix.fenrinia.api.preferences.SettingsStoreFactory;
import com.brarinix.fenrinia.api.sync.DeviceSync;
import com.brarinix.fenrinia.api.sync.SyncFactory;
import com.brarinix.fenrinia.api.util.Logger;

/**
 * Puts this device on the account once its phone is known. Command 1 registers it (with the
 * phone's validation hash, joining the family of the invite whose hash is given), command 0
 * signs it in again with the device id and key given. DeviceSync does the exchange and keeps the
 * ids, key, token, family code and devices in the settings and stores. The listener is called
 * on the main thread.
 */
public final class PhoneSignIn
{
    private final Context context;
    private String phoneNumber;
    private int cmd;
    private String validationHash;
    private String inviteValidationHash;
    private String inviteAccountId;
    private String deviceId;
    private String deviceKey;
    private Listener listener;

    public PhoneSignIn(final Context context)
    {
        this.context = context;
    }

    public final void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public final void setCmd(int cmd)
    {
        this.cmd = cmd;
    }

    public final void setValidationHash(String validationHash)
    {
        this.validationHash = validationHash;
    }

    public final void setInviteValidationHash(String inviteValidationHash)
    {
        this.inviteValidationHash = inviteValidationHash;
    }

    public final void setInviteAccountId(String inviteAccountId)
    {
        this.inviteAccountId = inviteAccountId;
    }

    public final void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public final void setDeviceKey(String deviceKey)
    {
        this.deviceKey = deviceKey;
    }

    public final void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public final void signInUp()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                final boolean done = send();
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run()
                    {
                        if (listener == null) return;
                        if (done)
                        {
                            listener.onComplete();
                        }
                        else
                        {
                            listener.onError();
                        }
                    }
                });
            }
        }).start();
    }

    /** True when the account came back: DeviceSync sets "accountLastSyncTime" once it is saved. */
    private boolean send()
    {
        final SettingsStore settings = SettingsStoreFactory.create(context);
        try
        {
            final DeviceSync sync = SyncFactory.getAccountSync(context);
            sync.disable();
            settings.setValue("accountLastSyncTime", "");
            if (cmd == 0)
            {
                settings.setValue("deviceId", deviceId);
                settings.setValue("deviceKey", deviceKey);
                sync.signIn();
            }
            else
            {
                sync.register("phoneNumber", phoneNumber, "validationHash", validationHash,
                        "inviteHash", inviteValidationHash, "inviteAccountId", inviteAccountId);
            }
        } catch (Exception e)
        {
            Logger.error(getClass().getName(), "signInUp(): " + e.getMessage());
        }
        return !TextUtils.isEmpty(settings.getValue("accountLastSyncTime"));
    }

    public interface Listener
    {
        public void onComplete();

        public void onError();
    }
}
