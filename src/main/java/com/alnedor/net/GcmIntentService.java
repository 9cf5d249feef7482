package com.alnedor.net;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alnedor.common.MyPreferences;
import com.alnedor.visittag.Chat;
import com.alnedor.visittag.MyApplication;
import com.alnedor.visittag.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Runs on the IntentService worker thread, one intent at a time, and must end by releasing the
 * wake lock taken by the receiver.
 */
public class GcmIntentService extends IntentService {
public static final int NOTIFICATION_ID = 1;
private NotificationManager mNotificationManager;
MyApplication myApp;
NotificationCompat.Builder builder;

String type, inboxIndex, inboxId, senderId, receiverId, sendDate, sendTime, file, content;

public static final String TAG = "GcmIntentService";

public GcmIntentService() {
	super("GcmIntentService");
}

@Override
protected void onHandleIntent(Intent intent) {
	Bundle extras = intent.getExtras();
	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	// The getMessageType() intent parameter must be the intent you received
	// in your BroadcastReceiver.
	String messageType = gcm.getMessageType(intent);

	if (!extras.isEmpty()) { // has effect of unparcelling Bundle
		/*
		 * Filter messages based on message type. Since it is likely that GCM
		 * will be extended in the future with new message types, just ignore
		 * any message types you're not interested in, or that you don't
		 * recognize.
		 */
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
				.equals(messageType)) {
			sendNotification(null, "","Send error: " + extras.toString());
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			sendNotification(null, "","Deleted messages on server: "
					+ extras.toString());
			// If it's a regular GCM message, do some work.
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) {
			type = extras.getString("TYPE");
			// Type "01" is a chat message; any other or missing type only produces a diagnostic
			// notification.
			if (type != null && type.equals("01")) {
				inboxIndex = extras.getString("INBOX_INDEX");
				inboxId = extras.getString("INBOX_ID");
				senderId = extras.getString("MESSAGE_SENDER");
				receiverId = extras.getString("MESSAGE_RECEIVER");
				sendDate = extras.getString("MESSAGE_SEND_DATE");
				sendTime = extras.getString("MESSAGE_SEND_TIME");
				file = extras.getString("MESSAGE_FILE");
				content = extras.getString("MESSAGE_CONTENT");
				
				// If the sender's chat is already open, the message goes to that screen by
				// broadcast instead of a notification. The action string must match what the chat
				// screen listens for.
				if(MyApplication.chatWithWho.equals(senderId)) {
					// 이미 채팅방 열려 있으면 broadcast 채팅화면으로
					Intent intentBC = new Intent();
					intentBC.setAction("com.alnedor.visittag.TELMSG");
					intentBC.putExtra("sid", senderId);
					intentBC.putExtra("message", content);
					intentBC.putExtra("file", file);
					intentBC.putExtra("date", sendDate);
					intentBC.putExtra("time", sendTime);
					sendBroadcast(intentBC);
				} else {
					// 아직 채팅방이 열리지 않았다면 notification으로 알림, tap하면 채팅화면 띄움
					Intent intentForLaunch = new Intent(this, Chat.class);
					
					intentForLaunch.putExtra("partnerId", senderId);
					intentForLaunch.putExtra("whereFrom", MyPreferences.WHERE_FROM_GCM);
					sendNotification(intentForLaunch, senderId + "의 메시지", content);
				}
			} else {
				sendNotification(null, "", "Unexpected type: " + extras.toString());
			}
		} else {
			sendNotification(null, "", "Received: " + extras.toString());
		}
	}
	// Release the wake lock provided by the WakefulBroadcastReceiver.
	GcmBroadcastReceiver.completeWakefulIntent(intent);
}

// Put the message into a notification and post it.
private void sendNotification(Intent intentForLaunch, String header, String subTitle) {
	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
	PendingIntent contentIntent = null;
	if (intentForLaunch != null) {
		// CLEAR_TOP with SINGLE_TOP reuses a Chat already on top and hands it this intent, instead
		// of stacking a new one.
		intentForLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 is shared by every notification, so cancelling the current PendingIntent
		// leaves only the newest extras reachable.
		contentIntent = PendingIntent.getActivity(this, 0, intentForLaunch, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
			this).setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("해봄: " + header)
			.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(subTitle)).setContentText(subTitle);

	mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
	
	mBuilder.setAutoCancel(true);
	// Without a launch intent, tapping the notification does nothing.
	if (intentForLaunch != null) mBuilder.setContentIntent(contentIntent);
	// One fixed ID means each notification replaces the previous one, so only the latest stays
	// visible.
	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
}
}
