/*
 * Drives push messages end to end under Robolectric. push builds a GCM-style broadcast, lets
 * GcmBroadcastReceiver forward it, and then runs GcmIntentService on the forwarded intent by hand.
 * latest reads back the notification the service posted. The tests check three things: a chat push
 * reaches an open Chat screen without a notification; a push from another partner posts a
 * notification whose tap opens Chat even without a session; and an unknown or missing type posts a
 * diagnostic notification.
 */
package com.alnedor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alnedor.common.MyPreferences;
import com.alnedor.visittag.AppTestBase;
import com.alnedor.visittag.Chat;
import com.alnedor.visittag.MainActivity;
import com.alnedor.visittag.MyApplication;
import com.alnedor.visittag.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {

	/** A push as GCM delivers it: through the receiver, which hands it to the service. */
	Intent push(String type, String sender, String content) {
		// The extras mirror what the service reads: TYPE chooses the handling, and MESSAGE_SENDER
		// names the chat partner.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("TYPE", type)
				.putExtra("MESSAGE_SENDER", sender).putExtra("MESSAGE_RECEIVER", "reader").putExtra("MESSAGE_CONTENT", content)
				.putExtra("MESSAGE_SEND_DATE", "20261215").putExtra("MESSAGE_SEND_TIME", "120000");
		app.sendBroadcast(gcm);
		// Idling the main looper delivers the broadcast, so the receiver has already asked for the
		// service before the started-service queue is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), toService.getComponent().getClassName());
		// Building the intent service only creates it, so onHandleIntent is called directly with
		// the same forwarded intent.
		GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, toService).create().get();
		service.onHandleIntent(toService);
		return toService;
	}

	/**
	 * Returns the notification posted under GcmIntentService.NOTIFICATION_ID, or null when nothing
	 * is posted under that id.
	 */
	static Notification latest() {
		NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void chatPushGoesToTheOpenChatOrToANotificationThatOpensIt() throws Exception {
		member("reader");
		sendAs("cafeboss", "cafe1234", "reader", "첫 인사");
		final Chat open = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("partnerId", "cafeboss")).setup().get();
		final ListView list = (ListView) open.findViewById(R.id.list);
		// The open chat first loads the message sent earlier, so its list holds one row before the
		// push arrives.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
		push("01", "cafeboss", "지금 오세요");
		waitFor(() -> list.getCount() == 2);
		// With cafeboss's chat open, the push from cafeboss only adds a row, and no notification
		// is posted.
		assertNull(latest());

		sendAs("teacher", "school1234", "reader", "숙제 있어요");
		// The chat open is still cafeboss's, so teacher's push must become a notification whose
		// tap opens Chat for teacher, marked as coming from GCM.
		push("01", "teacher", "숙제 있어요");
		Notification n = latest();
		assertEquals("해봄: teacher의 메시지", shadowOf(n).getContentTitle().toString());
		assertEquals("숙제 있어요", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Chat.class.getName(), tap.getComponent().getClassName());
		assertEquals("teacher", tap.getStringExtra("partnerId"));
		assertEquals(MyPreferences.WHERE_FROM_GCM, tap.getIntExtra("whereFrom", -1));

		// Clearing the session makes the Chat started from the tap act like a cold start. It must
		// log in with the stored credentials before loading the talk, as the non-null session then
		// shows.
		MyApplication.SESSION_ID = null;
		final Chat cold = Robolectric.buildActivity(Chat.class, tap).setup().get();
		final ListView talk = (ListView) cold.findViewById(R.id.list);
		waitFor(() -> talk.getAdapter() != null && talk.getCount() == 1 && cold.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		assertTrue(MyApplication.SESSION_ID != null);
		assertEquals("숙제 있어요", text(row(talk, 0), R.id.message));
		cold.findViewById(R.id.btnBack).performClick();
		Intent main = next(cold);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Back from a Chat opened by a push starts MainActivity with whereFrom 3 and finishes the
		// chat.
		assertEquals(3, main.getIntExtra("whereFrom", -1));
		assertTrue(cold.isFinishing());
	}

	@Test
	public void otherPushesPostADiagnosticNotification() {
		push("07", "cafeboss", "x");
		assertTrue(shadowOf(latest()).getContentText().toString().startsWith("Unexpected type: "));
		// Diagnostic notifications carry no tap intent, and a null TYPE is handled like an unknown
		// one.
		assertNull(latest().contentIntent);
		push(null, "cafeboss", "x");
		assertTrue(shadowOf(latest()).getContentText().toString().startsWith("Unexpected type: "));
	}
}
