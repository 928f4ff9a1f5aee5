package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google's App Indexing API: only the key a GoogleApiClient is built with.
 */
public final class AppIndex {

    public static final Api<Void> API = new Api<Void>("AppIndex.API");
}
