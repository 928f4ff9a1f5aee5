package com.hiiir.friday.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Friday store's platform (the payment itself happens in the store's app). buy
 * starts, from the given Activity, action {@link #ACTION_PAY} for result with request code
 * {@link #REQUEST_CODE} (10001), with extras "product_name" (String), "product_price" (double),
 * "product_id" and "cust_id" (String). The store answers with result code -1 (paid), -10001
 * (failed) or -10002 (cancelled) and an HfPayRes as Parcelable extra "order_result"; the host
 * reads it in its own onActivityResult.
 */
public class HfPlatform {

    private static final String TAG = "HfPlatform";
    public static final String ACTION_PAY = "com.hiiir.friday.stub.PAY";
    public static final int REQUEST_CODE = 10001;

    private static final HfPlatform s_Inst = new HfPlatform();

    public static HfPlatform getInstance() {
        return s_Inst;
    }

    public void buy(HfPayInfo _kPayInfo, Activity _activity) {
        Intent intent = new Intent(ACTION_PAY);
        intent.putExtra("product_name", _kPayInfo.m_kProductName);
        intent.putExtra("product_price", _kPayInfo.m_fProductPrice);
        intent.putExtra("product_id", _kPayInfo.m_kProductId);
        intent.putExtra("cust_id", _kPayInfo.m_kCustId);
        Log.d(TAG, "buy " + _kPayInfo.m_kProductId);
        _activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
