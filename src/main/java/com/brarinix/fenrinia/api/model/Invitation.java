package com.brarinix.fenrinia.api.model;

import java.util.HashMap;

/** One invitation this device sent: destName, destPhone, destProfile and destCountryCode. */
public final class Invitation extends HashMap<String, String> {
}
