package com.facebook.applinks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's deferred app link. No install came through an ad link here, so
 * the fetch answers null (no deferred link), on the main thread.
 */
public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData _kAppLinkData);
    }

    public static void fetchDeferredAppLinkData(Context _context, final CompletionHandler _handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // This stub always answers null.
                _handler.onDeferredAppLinkDataFetched(null);
            }
        });
    }
}
