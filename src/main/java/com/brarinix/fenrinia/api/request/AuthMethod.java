package com.brarinix.fenrinia.api.request;

/**
 * One element of the "invites" list of a phone validation reply: an invite to this phone. Its
 * validationHash, given to PhoneSignIn as the invite's hash, joins the inviting family.
 */
public final class AuthMethod {
    private String validationHash;
    private String senderDeviceId = "";
    private String senderDeviceName = "";

    public final String getValidationHash() {
        return validationHash;
    }

    /** The inviting device ("" when the reply names none). */
    public final String getSenderDeviceId() {
        return senderDeviceId;
    }

    public final String getSenderDeviceName() {
        return senderDeviceName;
    }
}
