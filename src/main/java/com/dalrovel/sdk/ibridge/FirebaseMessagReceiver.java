/*
 * Receives FCM messages and passes those with a notification payload to Firebase.sendNotification
 * for the status bar. Messages without one are logged and dropped. Nothing shows until
 * Firebase.Init has stored an activity.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagReceiver extends FirebaseMessagingService
{

	private static final String TAG = "FirebaseMessagReceiver";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		if (null == remoteMessage)
		{
			Log.d(TAG, "remoteMessage == null");
			return;
		}

		if (null == remoteMessage.getNotification())
		{
			Log.d(TAG, "remoteMessage.getNotification() == null");
			return;
		}

		// Log the sender
		if (remoteMessage.getFrom() != null)
		{
			Log.d(TAG, "From: " + remoteMessage.getFrom());
		}

		//put into taskbar
		int nNoticeID = 0;
		// The ID is fixed at 0, so each new notification replaces the previous one.
		Firebase.sendNotification(nNoticeID, remoteMessage);
	}
}
