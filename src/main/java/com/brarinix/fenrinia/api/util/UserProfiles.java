package com.brarinix.fenrinia.api.util;

public final class UserProfiles {
    public enum Profile
    {
        ADMIN("admin"),

        /**
         * getValue returns these strings, not the constant names, e.g. CHILD gives "child17".
         */
        CHILD("child17");

        private String value;

        /**
         * @param name the profile's string value
         */
        Profile(final String name)
        {
            value = name;
        }

        /** @return the profile's string value */
        public final String getValue()
        {
            return value;
        }
    }

    /**
     * Boxed Integer, so compare it with equals or unbox it, not with ==.
     */
    public static final Integer MAX_MEMBERS = 8;
}
