package com.brarinix.fenrinia.api.request;

/**
 * One element of the "invites" list of a phone validation reply: an invite to this phone. Its
 * validationHash, given to PhoneSignIn as the invite's hash, joins the inviting family.
 */
public final class AuthMethod {
    private String validationHash;

    public final String getValidationHash() {
        return validationHash;
    }
}
