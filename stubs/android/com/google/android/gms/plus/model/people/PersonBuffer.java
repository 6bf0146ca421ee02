// Stand-in for Google+'s PersonBuffer: no people are loaded here.
package com.google.android.gms.plus.model.people;

public final class PersonBuffer {
    public int getCount() {
        return 0;
    }

    public void release() {
    }
}
