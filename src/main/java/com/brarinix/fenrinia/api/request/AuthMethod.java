package com.brarinix.fenrinia.api.request;

/**
 * One element of the "invites" list of a phone validation reply; no field of it is read.
 */
public final class AuthMethod {
}
