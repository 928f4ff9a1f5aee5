package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebDataAsynTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge over Firebase Analytics and FCM. Every static member depends on Init having stored
 * an Activity; until then most methods return without doing anything.
 */
public class Firebase
{	
	private static FirebaseAnalytics    m_FirebaseAnalytics = null;
	private static Activity m_AC        = null;
	private static final String TAG = "Firebase";
	private static final String STORE_TOKEN_KEY = "fcm_token"; // fcm token key

	//SDK 使用的Log說明，請參考 : logcat -s Firebase, FirebaseMessagReceiver, FirebaseTokenReceiver
	public static void Init(final Activity _ac)
    {
        // The Activity is stored before anything else because every guard below checks m_AC,
        // including EventEnable on the next lines.
        m_AC = _ac;
		m_FirebaseAnalytics = FirebaseAnalytics.getInstance(_ac);
		// Both durations are in milliseconds: 5000 is 5 seconds, and 300000 is 5 minutes of
		// inactivity before a session ends.
		m_FirebaseAnalytics.setMinimumSessionDuration(5000);        //毫秒
		m_FirebaseAnalytics.setSessionTimeoutDuration(300000);      //毫秒
		EventEnable();
		//get Instance ID，驗證FirebaseInstanceId是否啟動
		new Thread(new Runnable()
		{
			// Runs off the UI thread because fetching the instance ID and token may block; it only
			// logs them and stores nothing.
			public void run()
			{
				Log.d(TAG, "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId());
				Log.d(TAG, "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken());
			} // ENd run()
		}).start();
    }// End Init()

    /**
     * Stores the token under STORE_TOKEN_KEY. An empty string here is what IsPushEnable treats as
     * push being disabled. This does nothing before Init.
     */
    public static void saveTokenToPrefs(String _token)
    {
		if (null != m_AC)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_AC);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(STORE_TOKEN_KEY, _token);
			// commit() writes synchronously, so a read on the next line already sees the new
			// value.
			editor.commit();
			Log.d(TAG, "save fcm token: " + _token);
		} //End if (null!=m_AC)
    } // END saveTokenToPrefs()

	/**
	 * Returns "" when Init has not run or no token is stored, never null.
	 */
	public static String getTokenFromPrefs()
	{
		String kToken = "";
		if (null != m_AC)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_AC);
			kToken = prefs.getString(STORE_TOKEN_KEY, "");
		} //End if (null!=m_AC)
		return kToken;
	} // END getTokenFromPrefs()

	private static String getDate()
	{
		Date date   = Calendar.getInstance().getTime();
		// The result is wrapped in parentheses, for example "(2024.01.31)", and is appended
		// directly to the toast text.
		SimpleDateFormat sdf = new SimpleDateFormat("(yyyy.MM.dd)");
		return  sdf.format(date);
	}// End getDate()

    /**
     * This only logs the current ID and token and shows a toast. It does not save the token or
     * send it to the server.
     */
    public static void EnablePush()
    {
        if (null != m_AC)
        {
			//get Instance ID，驗證FirebaseInstanceId是否啟動
			new Thread(new Runnable()
			{
				public void run()
				{
					Log.d(TAG, "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId());
					Log.d(TAG, "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken());
				} // ENd run()
			}).start();

            m_AC.runOnUiThread(new Runnable()
            {
                public void run()
                {
					Toast.makeText(m_AC, new StringBuilder(m_AC.getResources().getString(XlUtil.GetResourseIdByName(m_AC, "string", "x_agreeview_push_ok"))).append(getDate()).toString(), Toast.LENGTH_SHORT).show();
                } // end run()
            });// end runOnUiThread(new Runnable()
        } //end if (null!=m_AC)
    } // END EnablePush()

    /**
     * Clears the stored token, then deletes the instance ID on a worker thread and sends the
     * cleared token to the server.
     */
    public static void DisablePush()
    {
        if (null != m_AC)
        {
			//清空token
			saveTokenToPrefs("");
			new Thread(new Runnable()
			{
				public void run()
				{
					// Delete Instance ID and "authorized entity" from FCM
					try
					{
						//刪除firebase token
						FirebaseInstanceId.getInstance().deleteInstanceId();
						sendRegistrationToServer(XlAccountAPI.GetUserID());
					}
					catch (IOException e)
					{
						e.printStackTrace();
						sendRegistrationToServer(XlAccountAPI.GetUserID());
					} // End catch (IOException e)
				} // End run()
			}).start();

            m_AC.runOnUiThread(new Runnable()
            {
                public void run()
                {
					Toast.makeText(m_AC, new StringBuilder(m_AC.getResources().getString(XlUtil.GetResourseIdByName(m_AC, "string", "x_agreeview_push_no"))).append(getDate()).toString(), Toast.LENGTH_SHORT).show();
                } // end run()
            });// end runOnUiThread(new Runnable()
        } //end if (null!=m_AC)
    } // END DisablePush()

	/**
	 * Despite its name, this only calls EnablePush.
	 */
	public static void EnablePushAndSentToServer()
	{
        if (null != m_AC)
		{
			EnablePush();
		} // End if (null != m_AC)
	} // END EnablePushAndSentToServer()

	public static void DisablePushAndSentToServer()
	{
        if (null != m_AC)
		{
			//取消Token
			DisablePush();
		} // End if (null != m_AC)
	} // END DisablePushAndSentToServer()

	//若true表示允許Push，否則禁用Push
	public static boolean IsPushEnable()
	{
		// Push counts as enabled exactly when a non-empty token is stored. Before Init this always
		// returns false.
		String kToken = Firebase.getTokenFromPrefs();
		return !kToken.isEmpty();
	} // END IsPushEnable()

	public static void sendRegistrationToServer(String _aid)
	{
        if (null != m_AC)
		{
			//Firebase XEvent權杖
			String kToken = Firebase.getTokenFromPrefs();
			// getTokenFromPrefs never returns null, so this check always passes, and an empty
			// token is still sent.
			if (null != kToken)
			{
				Map<String, String> kArgments = new HashMap<String, String>();
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_ACCOUNTID, _aid);
				XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_TOKEN, kToken);
				String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_PUSHTOKEN, kArgments);
				Log.d(TAG, Url);
				XlWebDataAsynTask AsyTask = new XlWebDataAsynTask(m_AC, false);
				AsyTask.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
				{
					//called when AsyTask.execute() is done
					@Override
					public void onCompleted(String _Result)
					{
						// The callback logs the result only. Nothing is retried and nothing is
						// stored on either success or failure.
						Log.i(TAG, _Result);
						try
						{
							// Any parse error or missing "status" field is caught and printed, and
							// then ignored.
							JSONObject jsonTOBJ = new JSONObject(_Result);
							String kStatus = jsonTOBJ.getString("status");
							if (kStatus.equals("1"))
							{
								Log.d(TAG, "Send fcm to system success!");
							} //end if (kStatus.equals("1"))
							else
							{
								Log.d(TAG, "Send fcm to system fail!");
							}//end else if (kStatus.equals("1"))
						}
						catch (Exception e)
						{
							e.printStackTrace();
						} //end catch (Exception e)
					} // End onCompleted(String _Result)
				});//End setOnLoginTaskListener()
				//send
				AsyTask.execute(Url);
			} // End if (null!=kToken)
		} // End if(null != m_AC)
	} // END sendRegistrationToServer()

	/**
	 * Builds and shows a notification with id _nNotifyID. Posting again with the same id replaces
	 * the existing one.
	 */
	public static void sendNotification(int _nNotifyID, RemoteMessage _kRemoteMessage)
	{	
		if (null!=m_AC)
		{
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(m_AC);
			// Tapping the notification relaunches the intent that started the stored Activity.
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the same request
			// code.
			Intent intent = m_AC.getIntent();
			PendingIntent pendingIntent = PendingIntent.getActivity(m_AC.getApplicationContext(), _nNotifyID, intent, PendingIntent.FLAG_CANCEL_CURRENT);  //點選Push後，無論應用程式是否關閉都會執行
			Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			String kTitle = "";
			// Title and body fall back to "" when the notification payload or the field is
			// missing.
			if (null != _kRemoteMessage.getNotification() && null!=_kRemoteMessage.getNotification().getTitle())
			{
				kTitle = _kRemoteMessage.getNotification().getTitle();
			} // End if (null!=_kRemoteMessage.getNotification())
			String kBody = "";
			if (null != _kRemoteMessage.getNotification() && null!=_kRemoteMessage.getNotification().getBody())
			{
				kBody = _kRemoteMessage.getNotification().getBody();
			} // End if (null!=_kRemoteMessage.getNotification())

			//設定大圖
			int nIconID = m_AC.getResources().getIdentifier("ic_launcher", "drawable", m_AC.getPackageName());
			// If no drawable named ic_launcher exists, the id is 0 and decoding yields null, so no
			// large icon is set.
			Bitmap kBitmap = BitmapFactory.decodeResource(m_AC.getResources(), nIconID);
			if (null != kBitmap)
			{
				mBuilder.setLargeIcon(kBitmap);
			} // End if (null != kBitmap)

			if (Build.VERSION.SDK_INT >= 21)
			{
				// On API 21 and above, the small icon is the ic_push_small drawable. If that
				// drawable is missing, the id is 0.
				int nSmallIconID = m_AC.getResources().getIdentifier("ic_push_small", "drawable", m_AC.getPackageName());
				mBuilder.setSmallIcon(nSmallIconID);

				//設定小圖顏色
				int nResID = 0;
				String kColor = "";
				nResID = m_AC.getResources().getIdentifier("xlpush_small_icon_color", "string", m_AC.getPackageName());
				if (0 != nResID)
				{
					// The resource must be a color string such as "#FF0000", because
					// Color.parseColor throws on invalid text.
					kColor = m_AC.getResources().getString(nResID);
					mBuilder.setColor(Color.parseColor(kColor));
				} // End if(0 != nResID)
			} // End if (Build.VERSION.SDK_INT >= 21)
			else
			{
				mBuilder.setSmallIcon(nIconID);
			}

			mBuilder.setTicker(kTitle);
			mBuilder.setContentTitle(kTitle);
			mBuilder.setContentText(kBody);
			// The notification id is shown as content info, for example "0".
			mBuilder.setContentInfo("" + _nNotifyID);
			mBuilder.setAutoCancel(true); //If the autoCancel data member is set to true in a notification, then tapping that notification removes it from the status bar.
			mBuilder.setSound(defaultSoundUri);
			mBuilder.setContentIntent(pendingIntent);
			//Show notification
			NotificationManager notificationManager = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(_nNotifyID, mBuilder.build());
			//debug
			Log.d(TAG, "sendNotification!");
		} // end if (null!=m_AC)
	}// End sendNotification()

	public static void CancelNotification(int _nNotifyID)
	{
		// Unlike the other methods, there is no m_AC check here, so calling this before Init
		// throws a NullPointerException.
		NotificationManager nm = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(_nNotifyID);
	}// END CancelNotification()

	//FirebaseAnalytics 開啟
	public static void EventEnable()
	{
		if (null!=m_AC)
		{
			//Firebase 分析之開啟
			m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
		} // End if (null!=m_AC)
	}// END EventEnable()

	//FirebaseAnalytics 關閉
	public static void EventDisable()
	{
		if (null!=m_AC)
		{
			//Firebase 分析之關閉
			m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
		} // End if (null!=m_AC)
	}// END EventDisable()

	/**
	 * This is an instance method, unlike the other overloads, and it uses the static analytics
	 * instance without a null check.
	 */
	public void logEvent(String _kEventName)
    {
        m_FirebaseAnalytics.logEvent(_kEventName, null);
    }// End logEvent()

	public static void logEvent(String _kEventName, Bundle _data)
	{
		// There is no Init guard here, so m_FirebaseAnalytics is null before Init.
		m_FirebaseAnalytics.logEvent(_kEventName, _data);
	}// End logEvent()

	/**
	 * Copies every JSON value into the Bundle as a string. Keys whose getString fails are skipped.
	 */
	public static void logEvent(String _kEventName, JSONObject _kJsonData)
	{
		if (null != m_AC)
		{
			Bundle parameters = new Bundle();
			//轉入JSONObject
			Iterator<String> iter = _kJsonData.keys();
			while (iter.hasNext())
			{
				try
				{
					String key = iter.next();
					String value = _kJsonData.getString(key);
					parameters.putString(key, value);
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} // End while (iter.hasNext())
			// An empty object is logged with null parameters instead of an empty Bundle.
			if (true == parameters.isEmpty())
			{
				m_FirebaseAnalytics.logEvent(_kEventName, null);
			} // End if (true == parameters.isEmpty())
			else
			{
				m_FirebaseAnalytics.logEvent(_kEventName, parameters);
			} // End else if (true == parameters.isEmpty())
			Log.d(TAG, String.format("logEvent: %s parm: %s", _kEventName, parameters.toString()));
		} // End if (null!=m_AC)

	} // END logEvent()

    //帳號註冊嘗試
    //_kRegType - 註冊的平台類別
    public static void EventAccountMakeTry(String _kRegType)
    {
        if (null != m_AC)
        {
			String event_name = "account_make_try";
            Bundle params = new Bundle();
			params.putString("RegType", _kRegType);
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END EventAccountMakeTry()

	//帳號註冊成功
	//_kRegType - 註冊的平台類別
    public static void EventAccountMakeOk(String _kRegType)
    {
        if (null != m_AC)
        {
            String event_name = "account_make_ok";
			Bundle params = new Bundle();
			params.putString("RegType", _kRegType);
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END EventAccountMakeOk()

    //角色 註冊嘗試
    public static void EventCharacterMakeTry()
    {
        if (null != m_AC)
        {
            String event_name = "character_make_try";
            m_FirebaseAnalytics.logEvent(event_name, null);
        }
    } // END EventCharacterMakeTry()

    //角色分族 註冊完成
    //_kRaceID - 角色的族類
    public static void EventCharacterMakeOk(String _kRaceID)
    {
        if (null != m_AC)
        {
            String event_name = "character_make_ok";
			Bundle params = new Bundle();
			params.putString("RaceID", _kRaceID);
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END 角色分族 註冊完成

	//_kLV - 字串，角色升級
    public static void EventAchievedLevel(String _kLV)
	{
		if (null != m_AC)
		{
			// Logs two events: a per-level custom name, for example "levelup_10", and the standard
			// LEVEL_UP event with a level parameter.
			String event_name_A = "levelup_" + _kLV;
            m_FirebaseAnalytics.logEvent(event_name_A, null);

            Bundle params = new Bundle();
            params.putString("level", _kLV);
            m_FirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
		}
	}// End EventAchievedLevel()

	//_kTutoID - 教學項目
	public static void EventBeginTutorial(String _kTutoID)
	{
		if (null != m_AC)
		{
			String event_name = FirebaseAnalytics.Event.TUTORIAL_BEGIN;
            Bundle params = new Bundle();
			params.putString("TutoID", _kTutoID);
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	}// End EventBeginTutorial()

    //_kTutoID - 教學項目
	//Tutorial
    public static void EventCompletedTutorial(String _kTutoID)
    {
        if (null != m_AC)
        {
			String event_name = FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
			Bundle params = new Bundle();
			params.putString("TutoID", _kTutoID);
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END EventCompletedTutorial()

	//Start, 開始付費
	public static void EventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency)
	{
		if (null != m_AC)
		{
			String event_name = FirebaseAnalytics.Event.BEGIN_CHECKOUT;
            Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_ID, _kIAPID);
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "IAP");         //付費類型
			params.putString(FirebaseAnalytics.Param.CURRENCY, _kCurrency);          //貨幣種類
			params.putDouble(FirebaseAnalytics.Param.PRICE, Double.parseDouble(Float.toString(_fPrice)));
			// The quantity is always 1, so each checkout event counts a single item.
			params.putLong(FirebaseAnalytics.Param.QUANTITY, 1);			        //數量
			m_FirebaseAnalytics.logEvent(event_name, params);
		}
	} // END EventInitiatedCheckOut()

	//Step , 輸入付款資訊
	public static void EventPaymentInfo()
	{
		if (null != m_AC)
		{
			String event_name = FirebaseAnalytics.Event.ADD_PAYMENT_INFO;
			m_FirebaseAnalytics.logEvent(event_name, null);
		}
	} // END EventPaymentInfo()

    //Finish, 付費完成
    public static void EventPayment(float _fPrice, String _kIAPID, String _kCurrency)
    {
        if (null != m_AC)
        {
            String event_name = FirebaseAnalytics.Event.ECOMMERCE_PURCHASE;
            Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_ID, _kIAPID);
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "IAP");         //付費類型
			params.putString(FirebaseAnalytics.Param.CURRENCY, _kCurrency);          //貨幣種類
			params.putDouble(FirebaseAnalytics.Param.PRICE, Double.parseDouble(Float.toString(_fPrice)));
			params.putLong(FirebaseAnalytics.Param.QUANTITY, 1);			        //數量
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END EventPayment()

    //消費虛擬貨幣(Consume CreditNum of the gem)
    //_kGemEventID - gemID
    //_nGem - spend 的金幣
    //_kItemID - 物品名稱(字串)
    public static void EventSpendCredits(int _nGem, String _kGemEventID, String _kItemID)
    {
        if (null != m_AC)
        {
            String event_name = FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY;
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, _kItemID);
			params.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, _kGemEventID);
			// The int gem count is widened to long, which is what the VALUE parameter takes.
			params.putLong(FirebaseAnalytics.Param.VALUE, _nGem);
			m_FirebaseAnalytics.logEvent(event_name, params);
        }
    } // END EventSpendCredits()
} // END class Firebase
