/*
 * Sends one phone-number invite to a remote endpoint and reports the outcome to an optional
 * InviteListener. A Builder collects the context, number, sender name, message, validation hash
 * and profile, checks them in build(), and hands them to the private constructor. sendInvite reads
 * the endpoint URL from settings and turns the fields into JSON with buildInviteJson. It then
 * passes them, with cmd POST, to the inherited sync together with the success and error listeners.
 * Success is reported only when the reply parses with status code 200 and carries a non-empty
 * validation hash; every other reply calls onInviteFailed.
 */
package com.brarinix.fenrinia.api.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brarinix.fenrinia.api.http.BaseSyncClient;
import com.brarinix.fenrinia.api.response.StatusInfo;
import com.brarinix.fenrinia.api.response.validation.ValidationData;
import com.brarinix.fenrinia.api.response.validation.ValidationResponse;
import com.brarinix.fenrinia.api.util.Logger;
import com.brarinix.fenrinia.api.util.UserProfiles;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances come only from Builder.build(). Each one holds the values for one invite and the
 * listeners that report its outcome.
 */
public final class PhoneInviter extends BaseSyncClient
{
    //region Variables
    private String phoneNumber;
    private String validationHash;
    private String fromName;
    private String message;

    private InviteListener listener;
    private InviteHost callback;

    /**
     * Built once per instance; inviteSuccessListener uses it to parse the reply.
     */
    private Gson gson;

    private UserProfiles.Profile profile;
    //endregion

    //region Constructor
    private PhoneInviter(final Builder builder)
    {
        // The base class receives the context, which gives this class the inherited settings and
        // sync used by sendInvite.
        super(builder.context);

        this.phoneNumber = builder.phoneNumber;
        this.validationHash = builder.validationHash;
        this.fromName = builder.fromName;
        this.message = builder.message;
        this.profile = builder.profile;
        this.listener = builder.listener;
        this.callback = builder.callback;

        this.gson = new GsonBuilder().create();
    }
    //endregion

    //region Public Methods
    public final void sendInvite()
    {
        // A missing or empty URL setting falls back to the built-in endpoint. That default is
        // written back, so later calls read it from settings.
        String url = settings.getValue("phoneInviteURL");

        if (TextUtils.isEmpty(url))
        {
            url = "https://apis.service.example/attendants/addPhoneInvite.php";

            settings.setValue("phoneInviteURL", "https://apis.service.example/attendants/addPhoneInvite.php");
        }

        final String data = buildInviteJson(true);

        // An empty payload means no request is sent and no listener is called.
        if (TextUtils.isEmpty(data)) return;

        final Map<String, String> params = new HashMap<>();

        params.put("cmd", "POST");
        params.put("data", data);

        // sendInvite returns straight away. The outcome arrives later through
        // inviteSuccessListener or inviteErrorListener.
        sync(url, params, inviteSuccessListener, inviteErrorListener);
    }
    //endregion

    //region Listeners
    private Response.Listener<String> inviteSuccessListener = new Response.Listener<String>()
    {
        @Override
        public final void onResponse(String response)
        {
            // An empty body counts as a failure.
            if (TextUtils.isEmpty(response))
            {

                if (listener != null)
                {
                    listener.onInviteFailed();
                }

                return;
            }

            // Parse the response
            final ValidationResponse validationResponse = parse(gson, response, ValidationResponse.class, "invite");
            // parse may return null; that becomes a null status and is handled like a non-200
            // reply.
            final StatusInfo status = validationResponse == null ? null : validationResponse.getStatus();

            if (status != null && status.getCode() == 200)
            {
                final ValidationData data = validationResponse.getData();

                if (data == null)
                {
                    if (listener != null)
                    {
                        listener.onInviteFailed();
                    }

                    return;
                }

                // The hash value itself is not used here; only whether it is present decides
                // between sent and failed.
                if (!TextUtils.isEmpty(data.getValidationHash()))
                {
                    if (listener != null)
                    {
                        listener.onInviteSent();
                    }
                } else
                {
                    if (listener != null)
                    {
                        listener.onInviteFailed();
                    }
                }
            } else
            {
                if (listener != null)
                {
                    listener.onInviteFailed();
                }
            }
        }
    };

    private Response.Listener<String> noOpSuccessListener = new Response.Listener<String>()
    {
        @Override
        public final void onResponse(final String response)
        {
            // do nothing
        }
    };

    /**
     * Any transport or server error is reported as a plain failure, and no error details are
     * passed on.
     */
    private Response.ErrorListener inviteErrorListener = new Response.ErrorListener()
    {
        @Override
        public final void onErrorResponse(final VolleyError error)
        {
            if (listener != null)
            {
                listener.onInviteFailed();
            }
        }
    };

    private Response.ErrorListener noOpErrorListener = new Response.ErrorListener()
    {
        @Override
        public final void onErrorResponse(final VolleyError error)
        {
            // do nothing
        }
    };

    //endregion

    //region Auxiliary Methods
    private String buildInviteJson(final boolean applyBase64)
    {
        // Builds the invite payload. act is always "add", while message and validationHash are
        // included only when non-empty.
        final JSONObject jsonObject = new JSONObject();



        try
        {
            jsonObject.put("act", "add");
            // phoneNumber is non-empty here because build() rejects empty numbers. A null fromName
            // leaves its key out, because JSONObject.put removes the mapping for a null value.
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("fromName", fromName);
            // profile cannot be null here, because build() substitutes CHILD when none was set.
            jsonObject.put("profile", profile.getValue());

            if (!TextUtils.isEmpty(message))
            {
                jsonObject.put("message", message);
            }

            if (!TextUtils.isEmpty(validationHash))
            {
                jsonObject.put("validationHash", validationHash);
            }
        } catch (final Exception e)
        {
            // Keys put before the failure stay in the object and are still sent.
            Logger.error(getClass().getName(), "Error to load data invite!");
        }

        // Empty only when no key was added at all.
        if (jsonObject.length() <= 0)
        {

            return "";
        }

        return jsonObject.toString();
    }
    //endregion

    //region Inner Classes
    public static final class Builder
    {
        //region Variables
        private Context context;
        /**
         * Holds values until build(); every setter returns this so calls can be chained.
         */
        private String phoneNumber;
        private String validationHash;
        private String fromName;
        private String message;

        private InviteHost callback;
        private InviteListener listener;

        private UserProfiles.Profile profile;
        //endregion

        //region Constructor
        public Builder(final Context context)
        {
            this.context = context;
        }
        //endregion

        //region Public Methods
        public final Builder setPhoneNumber(final String phoneNumber)
        {
            this.phoneNumber = phoneNumber;

            return this;
        }

        public final Builder setValidationHash(final String validationHash)
        {
            this.validationHash = validationHash;

            return this;
        }

        public final Builder setCallback(final InviteHost callback)
        {
            this.callback = callback;

            return this;
        }

        public final Builder setFromName(final String fromName)
        {
            this.fromName = fromName;

            return this;
        }

        public final Builder setMessage(final String message)
        {
            this.message = message;
            return this;
        }

        public final Builder setProfile(final UserProfiles.Profile profile)
        {
            this.profile = profile;
            return this;
        }

        public final Builder setListener(final InviteListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Checks the values before constructing. A null context throws NullPointerException, an
         * empty or null phone number throws IllegalArgumentException, and a missing profile
         * defaults to CHILD.
         */
        public final PhoneInviter build()
        {
            if (context == null)
            {
                throw new NullPointerException("Context cannot be null");
            }

            if (TextUtils.isEmpty(phoneNumber))
            {
                throw new IllegalArgumentException("Phone number cannot be empty or null!");
            }

            if (profile == null)
            {
                profile = UserProfiles.Profile.CHILD;
            }

            return new PhoneInviter(this);
        }
        //endregion
    }
    //endregion

    //region Callback Interfaces
    public interface InviteHost
    {

    }

    /**
     * Each reply handled by the listeners above calls exactly one of these methods, provided a
     * listener was set.
     */
    public interface InviteListener
    {
        public void onInviteSent();

        public void onInviteFailed();
    }
    //endregion
}
