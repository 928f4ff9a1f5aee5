/*
 * Wraps the HfPlatform payment flow for one activity. Buy fills an HfPayInfo and starts the
 * purchase, and the host activity must forward its onActivityResult here so the outcome can be
 * parsed. Each outcome becomes one of three event codes, which go with string arguments to a
 * single optional listener. A hex digest helper sits alongside.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.hiiir.friday.platform.HfPayInfo;
import com.hiiir.friday.platform.HfPayRes;
import com.hiiir.friday.platform.HfPlatform;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class FridaySdk {
	final String TAG = "FridaySdk";

    public static final int FRIDAY_PAY_PURCHASE_SUCCESS = 1;
    public static final int FRIDAY_PAY_PURCHASE_FAIL = 2;
    public static final int FRIDAY_PAY_PURCHASE_CANCEL = 3;

    final String JSONKEY_FRIDAY_PID = "fridayPid";
    final String JSONKEY_PRODUCT_ID = "productId";

    OnEventListener m_OnEventListener;
	HfPlatform m_HfPlatform;
    Activity m_MainAC;

    int m_nBuyTrigger;
    String m_kProductID;
    
    /**
     * Receives FRIDAY_PAY_* codes. Success passes the JSON metadata and then the payload, failure
     * passes one message, and cancel passes none.
     */
    public interface OnEventListener 
    {
        public void onEventCall(int _nEvent, String... Parms);
    }

	public FridaySdk(Activity _ac) {
		m_OnEventListener = null;
        m_MainAC = _ac;
		m_HfPlatform = HfPlatform.getInstance();
	}

    public void setOnEventListener(OnEventListener _onEventListener)
    {
        m_OnEventListener  = _onEventListener;
    }

    /**
     * With no listener set, events are dropped silently.
     */
    void notifyOnEventListener(int _nEvent, String... Parms)
    {
        if (m_OnEventListener != null)
            m_OnEventListener.onEventCall(_nEvent, Parms);
    }

	/**
	 * Does nothing without an activity, and the outcome arrives later through onActivityResult,
	 * not from this call. _kPayload travels as the customer ID and comes back as the success
	 * payload.
	 */
	public void Buy(String _kProductName, double _fPrice, String _kProductID, String _kPayload)
	{
        if (m_MainAC != null)
        {
            // The product of the last Buy; onActivityResult reports the product of the result.
            m_kProductID = _kProductID;
            HfPayInfo payInfo = new HfPayInfo();
            payInfo.setProductName(_kProductName);             //輸入商品名稱
            payInfo.setProductPrice(_fPrice);                   //輸入商品金額
            payInfo.setProductId(_kProductID);          //輸入遊戲自訂的商品代字
            payInfo.setCustId(_kPayload);                    //輸入購買者的id或代字，ex:遊戲上的userId
            m_HfPlatform.buy(payInfo, m_MainAC);
        }
	}// End Buy()

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean bReturn = false;
        // Only request code 10001 is handled; any other returns false so the caller can route the
        // result elsewhere.
        if (requestCode == 10001)
        {
            Log.i(TAG,"onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
            // A null intent or a missing order_result reports a failure yet returns false.
            if (data==null)
            {
                notifyOnEventListener(FRIDAY_PAY_PURCHASE_FAIL, "Friday data null");
            }
            else
            {
                HfPayRes hfPayRes = data.getParcelableExtra("order_result");
                if (hfPayRes==null)
                {
                    notifyOnEventListener(FRIDAY_PAY_PURCHASE_FAIL,  "Friday result null");
                }
                else
                {
                    Log.i(TAG,"sn:"+hfPayRes.getSn()+" productId:"+hfPayRes.getProductId()+" custId:"+hfPayRes.getCustId()+" amount:"+hfPayRes.getAmount());
                    // -1 is Activity.RESULT_OK. A result code outside the three checked values
                    // reports no event but still returns true.
                    if (resultCode==-1)
                    {
                        String kPayload = hfPayRes.getCustId(); // UserID
                        JSONObject kJsonMetaData = new JSONObject();
                        try
                        {
                            // Builds metadata such as {"fridayPid":sn,"productId":id}; if a put
                            // fails, the partial object is still sent.
                            kJsonMetaData.put(JSONKEY_FRIDAY_PID, hfPayRes.getSn());
                            kJsonMetaData.put(JSONKEY_PRODUCT_ID, hfPayRes.getProductId());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        notifyOnEventListener(FRIDAY_PAY_PURCHASE_SUCCESS, kJsonMetaData.toString(), kPayload);
                    }
                    else if(resultCode==-10002)
                    {
                        notifyOnEventListener(FRIDAY_PAY_PURCHASE_CANCEL);
                    }
                    else if(resultCode==-10001)
                    {
                        notifyOnEventListener(FRIDAY_PAY_PURCHASE_FAIL, "Friday return fail");
                    } // End -10001

                    bReturn = true;
                } //End if (hfPayRes==null)
            }// End data==null
		} //End if (requestCode == 10001)

        return bReturn;
    } // End onActivityResult()

	/**
	 * SHA256
	 *
	 * @param msg
	 *            要產生SHA256碼的訊息
	 * @return SHA256信息摘要值
	 */
	String getSHA256(String msg) {
		MessageDigest mDigest;
		try {
			// If the lookup throws NoSuchAlgorithmException, the method returns an empty string.
			// The message bytes use the platform default charset.
			mDigest = MessageDigest.getInstance("SHA256");
			byte[] result = mDigest.digest(msg.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// giving two zero-padded lowercase digits: byte 0x0a gives 266, then "10a", then
				// "0a".
				sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
}
