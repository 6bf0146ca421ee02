// Stand-in for Google+'s Person: the signed-in device account, with no more profile than its name.
package com.google.android.gms.plus.model.people;

public final class Person {
    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    public static final class Name {
        private final String givenName;

        Name(String givenName) {
            this.givenName = givenName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return "";
        }
    }

    private final String accountName;

    public Person(String accountName) {
        this.accountName = accountName;
    }

    public Name getName() {
        int at = accountName.indexOf('@');
        return new Name(at > 0 ? accountName.substring(0, at) : accountName);
    }

    public String getDisplayName() {
        return accountName;
    }

    public int getGender() {
        return Gender.OTHER;
    }

    public String getBirthday() {
        return null;
    }
}
