package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog; link shares can always be shown. show starts, from
 * the Activity it was made with, action {@link #ACTION_SHARE} (String extras "title",
 * "description", "content_url", "image_url", "mode") for result with request code
 * {@link #REQUEST_CODE}. No callback is registered for it in this project, so its result is not
 * read.
 */
public class ShareDialog {

    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";
    public static final int REQUEST_CODE = 64103;

    public enum Mode {
        FEED
    }

    private final Activity m_kActivity;

    public ShareDialog(Activity _activity) {
        m_kActivity = _activity;
    }

    public static boolean canShow(Class<?> _kContentType) {
        // Other content types answer false here, though the real dialog may show several.
        return _kContentType == ShareLinkContent.class;
    }

    public void show(ShareLinkContent _kContent, Mode _mode) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra("title", _kContent.getContentTitle());
        intent.putExtra("description", _kContent.getContentDescription());
        intent.putExtra("content_url", String.valueOf(_kContent.getContentUrl()));
        intent.putExtra("image_url", String.valueOf(_kContent.getImageUrl()));
        intent.putExtra("mode", _mode.name());
        m_kActivity.startActivityForResult(intent, REQUEST_CODE);
    }
}
