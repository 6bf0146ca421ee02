// Stand-in for Google+'s People API: the current person is the account signed in on this device.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class People {
    People() {
    }

    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        @Override
        Status getStatus();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        String name = GoogleSignInApi.getAccountName();
        return name == null ? null : new Person(name);
    }
}
