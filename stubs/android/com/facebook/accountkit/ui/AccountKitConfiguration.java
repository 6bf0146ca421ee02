// Stand-in for Facebook Account Kit's AccountKitConfiguration.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitConfiguration implements Parcelable {
    public static final Parcelable.Creator<AccountKitConfiguration> CREATOR = new Parcelable.Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration();
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final class AccountKitConfigurationBuilder {
        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        }

        public AccountKitConfigurationBuilder setReceiveSMS(boolean receiveSms) {
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration();
        }
    }
}
