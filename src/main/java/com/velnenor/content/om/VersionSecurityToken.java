/*
 * Parcelable holder of a single Bundle, which ISupplementaryOverlayManager uses to pass tokens
 * across Binder. The parcel form is only that bundle, so writeToParcel and the Parcel constructor
 * must stay in step.
 */
package com.velnenor.content.om;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class VersionSecurityToken implements Parcelable {

    private final Bundle mBundle;

    public VersionSecurityToken(Bundle bundle) {
        mBundle = bundle;
    }

    public VersionSecurityToken(Parcel parcel) {
        mBundle = parcel.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
    }

    public Bundle getBundle() {
        // Hands out a new Bundle built from the held one, so a caller that adds or removes keys
        // leaves the token unchanged.
        return new Bundle(mBundle);
    }

    public static final Creator<VersionSecurityToken> CREATOR =
            new Creator<VersionSecurityToken>() {
                @Override
                public VersionSecurityToken createFromParcel(Parcel in) {
                    return new VersionSecurityToken(in);
                }

                @Override
                public VersionSecurityToken[] newArray(int size) {
                    return new VersionSecurityToken[size];
                }
            };
}
