// Stand-in for Facebook's CallbackManager: no Facebook screen returns results here.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
