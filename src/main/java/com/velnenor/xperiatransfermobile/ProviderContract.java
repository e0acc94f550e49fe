package com.velnenor.xperiatransfermobile;

import android.net.Uri;

public final class ProviderContract {

    /**
     * The {@code Uri} for our custom ContentProvider.
     */
    public static final Uri PROVIDER_URI = Uri.parse("content://" +
            "com.velnenor.xperiatransfermobile.provider");
}
