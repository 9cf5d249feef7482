/*
 * Tests the chats tab of MainActivity and the Chat screen against the test server. It covers
 * listing, opening and deleting conversations, sending text and a picture, deleting messages, the
 * TELMSG broadcast and reloading after a restart. Other accounts plant messages with sendAs before
 * a screen opens. openChat and chatsTab return only once their lists are shown, and boxesOnServer
 * and AMsg.getChats read the server directly to confirm what the screens did.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.bean.AMsg;
import com.alnevo.v234.SimpleJava;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class ChatTest extends AppTestBase {

	ActivityController<Chat> openChat(Intent intent) throws Exception {
		final ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, intent).setup();
		final Chat chat = controller.get();
		// The wait needs both an adapter and a hidden circle, so that the first load is on screen
		// before the caller counts rows.
		waitFor(() -> ((ListView) chat.findViewById(R.id.list)).getAdapter() != null && chat.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		return controller;
	}

	/** The main screen opened on the chats tab, once it lists that many conversations. */
	MainActivity chatsTab(final int rows) throws Exception {
		// whereFrom 3 opens the main screen on page 3, the chats page that pageList(main, 3)
		// reads.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("whereFrom", 3)).setup().get();
		// pageList can return null until the page exists, hence the null checks before the count.
		waitFor(() -> pageList(main, 3) != null && pageList(main, 3).getAdapter() != null && pageList(main, 3).getCount() == rows);
		return main;
	}

	int boxesOnServer() {
		ArrayList<AMsg> boxes = new ArrayList<AMsg>();
		// getChatList fills the list passed in, and its size is the number of conversation boxes
		// this session has on the server.
		new AMsg().getChatList(MyApplication.SESSION_ID, boxes);
		return boxes.size();
	}

	@Test
	public void chatsTabListsOpensAndDeletesConversations() throws Exception {
		member("talker");
		location(false, false, null, null);
		sendAs("cafeboss", "cafe1234", "talker", "주문하신 케이크 준비됐어요");
		// The pause puts the second message in a later second, so the teacher's conversation is
		// newer and is listed first.
		Thread.sleep(1100);
		sendAs("teacher", "school1234", "talker", "숙제 있어요");
		final MainActivity main = chatsTab(2);
		ListView chats = pageList(main, 3);
		assertEquals("이선생(teacher) - 해봄수학학원", text(row(chats, 0), R.id.id));
		assertEquals("숙제 있어요", text(row(chats, 0), R.id.msg));
		// A message from today shows only its time, after a leading space.
		assertTrue(text(row(chats, 0), R.id.date).matches(" \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("김사장(cafeboss) - 해봄카페 강남점", text(row(chats, 1), R.id.id));

		shadowOf(chats).performItemClick(1);
		Intent chat = next(main);
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("cafeboss", chat.getStringExtra("partnerId"));
		assertEquals("김사장", chat.getStringExtra("partnerName"));
		assertEquals("해봄카페 강남점", chat.getStringExtra("partnerInstitute"));

		AdapterView.OnItemLongClickListener longClick = chats.getOnItemLongClickListener();
		// Long-clicking row 0 opens a delete confirmation. Confirming leaves only the cafeboss
		// box, both on screen and on the server.
		longClick.onItemLongClick(chats, row(chats, 0), 0, 0);
		View confirm = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("대화함 삭제", text(confirm, R.id.title));
		confirm.findViewById(R.id.btnLeft).performClick();
		waitFor(() -> pageList(main, 3).getCount() == 1);
		assertEquals("김사장(cafeboss) - 해봄카페 강남점", text(row(pageList(main, 3), 0), R.id.id));
		assertEquals(1, boxesOnServer());
	}

	@Test
	public void chatLoadsSendsTextAndPictureAndDeletes() throws Exception {
		member("buyer");
		sendAs("cafeboss", "cafe1234", "buyer", "메뉴는 http://cafe.example/menu 에 있어요");
		ActivityController<Chat> controller = openChat(new Intent(app, Chat.class).putExtra("partnerId", "cafeboss")
				.putExtra("partnerName", "김사장").putExtra("partnerInstitute", "해봄카페 강남점"));
		final Chat chat = controller.get();
		assertEquals("김사장(cafeboss) - 해봄카페 강남점", text(chat, R.id.name));
		assertEquals("cafeboss", MyApplication.chatWithWho);
		final ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		View first = row(list, 0);
		assertEquals("김사장", text(first, R.id.name));
		// The expected date comes from the same helpers applied to today's date without dashes, so
		// the assertion holds on any day.
		assertEquals(SimpleJava.formatDateWeekday(SimpleJava.getNowFormed().replace("-", "")), text(first, R.id.date));
		// Tapping a message that holds a URL starts an activity for that URL.
		first.findViewById(R.id.message).performClick();
		assertEquals("http://cafe.example/menu", next(chat).getDataString());

		chat.findViewById(R.id.btnSend).performClick();
		// Sending with empty input adds no row.
		assertEquals(1, list.getCount());
		((TextView) chat.findViewById(R.id.inputMsg)).setText("감사합니다");
		chat.findViewById(R.id.btnSend).performClick();
		waitFor(() -> list.getCount() == 2);
		assertEquals("", text(chat, R.id.inputMsg));
		View mine = row(list, 1);
		// The member's own messages have no photo view in their row.
		assertEquals(null, mine.findViewById(R.id.photo));
		assertEquals("감사합니다", text(mine, R.id.message));

		chat.findViewById(R.id.btnImage).performClick();
		ShadowActivity.IntentForResult take = shadowOf(chat).getNextStartedActivityForResult();
		// The camera screen is told to write to this path, and the test writes a 40 by 30 JPEG
		// there itself before returning RESULT_OK.
		assertEquals("/VisitTagPhoto.jpg", take.intent.getStringExtra("tempPhoto"));
		TakeImageTest.jpeg(new File(Environment.getExternalStorageDirectory(), "VisitTagPhoto.jpg"), 40, 30, null);
		shadowOf(chat).receiveResult(take.intent, Activity.RESULT_OK, new Intent());
		// The image button shows the picked picture in place of the camera icon, and a send puts
		// the icon back.
		waitFor(() -> shadowOf(((ImageView) chat.findViewById(R.id.btnImage)).getDrawable()).getCreatedFromResId() != R.drawable.btn_camera);
		chat.findViewById(R.id.btnSend).performClick();
		waitFor(() -> list.getCount() == 3);
		assertEquals(R.drawable.btn_camera, shadowOf(((ImageView) chat.findViewById(R.id.btnImage)).getDrawable()).getCreatedFromResId());
		View picture = row(list, 2);
		assertEquals(View.VISIBLE, picture.findViewById(R.id.image).getVisibility());
		picture.findViewById(R.id.image).performClick();
		assertEquals(WebImage.class.getName(), next(chat).getComponent().getClassName());
		ArrayList<AMsg> talk = new ArrayList<AMsg>();
		new AMsg().getChats(MyApplication.SESSION_ID, "cafeboss", talk);
		// The third stored message is the uploaded picture. It sits under the server's /files/
		// path and is marked as the member's own.
		assertTrue(talk.get(2).imageUrl.startsWith(server.getBaseUrl() + "/files/"));
		assertTrue(talk.get(2).isMe);
		// After the picture is sent, an empty send adds nothing, and the next text carries an
		// empty imageUrl, so the picture isn't sent twice.
		chat.findViewById(R.id.btnSend).performClick();
		((TextView) chat.findViewById(R.id.inputMsg)).setText("또 봐요");
		chat.findViewById(R.id.btnSend).performClick();
		waitFor(() -> list.getCount() == 4);
		new AMsg().getChats(MyApplication.SESSION_ID, "cafeboss", talk);
		assertEquals("또 봐요", talk.get(3).message);
		assertEquals("", talk.get(3).imageUrl);

		// Deleting the member's own message at row 1 is refused with the toast below, while the
		// partner's message at row 0 is deleted, leaving three.
		row(list, 1).findViewById(R.id.message).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnLeft).performClick();
		assertEquals("\ub300\ud654\uc911\uc778 \uba54\uc2dc\uc9c0\ub294 \uc0ad\uc81c\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());
		row(list, 0).findViewById(R.id.message).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnLeft).performClick();
		waitFor(() -> list.getCount() == 3);
		new AMsg().getChats(MyApplication.SESSION_ID, "cafeboss", talk);
		assertEquals(3, talk.size());
		assertEquals("감사합니다", talk.get(0).message);

		// A TELMSG broadcast from the open partner is added as a row, and its time "101010" shows
		// as 10:10:10.
		chat.sendBroadcast(new Intent("com.alnedor.visittag.TELMSG").putExtra("sid", "cafeboss").putExtra("message", "또 오세요")
				.putExtra("date", "20261215").putExtra("time", "101010"));
		waitFor(() -> list.getCount() == 4);
		assertEquals("또 오세요", text(row(list, 3), R.id.message));
		assertEquals("10:10:10", text(row(list, 3), R.id.time));

		// Each restart reloads from the server. The broadcast row, which the server never stored,
		// is replaced by the message sent in between, so the count stays 4.
		controller.pause().stop().restart().start().resume();
		sendAs("cafeboss", "cafe1234", "buyer", "사진 잘 받았어요");
		controller.pause().stop().restart().start().resume();
		waitFor(() -> chat.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE && list.getCount() == 4);
		assertEquals("사진 잘 받았어요", text(row(list, 3), R.id.message));
	}

	@Test
	public void twoChatBoxesDeletedOneRightAfterTheOther() throws Exception {
		member("tidy");
		location(false, false, null, null);
		sendAs("cafeboss", "cafe1234", "tidy", "영수증 보내드려요");
		sendAs("teacher", "school1234", "tidy", "상담 가능해요");
		final MainActivity main = chatsTab(2);
		ListView chats = pageList(main, 3);
		AdapterView.OnItemLongClickListener longClick = chats.getOnItemLongClickListener();
		// The second long-click uses position 1 while the list still shows two rows. After the
		// main looper idles, the list has one row, and that dialog deletes the remaining box.
		longClick.onItemLongClick(chats, row(chats, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnLeft).performClick();
		joinWorkers(FragmentChats.class);
		longClick.onItemLongClick(chats, row(chats, 1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, chats.getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.btnLeft).performClick();
		waitFor(() -> pageList(main, 3).getCount() == 0);
		assertEquals(0, boxesOnServer());
	}

	@Test
	public void aMessageArrivingBeforeTheChatHasLoaded() throws Exception {
		member("early");
		sendAs("cafeboss", "cafe1234", "early", "어서 오세요");
		final Chat chat;
		// The chat's first load can't be answered while the server's lock is held, so the
		// broadcast lands in chat.items first. The later load must not add the same message again.
		synchronized (server) {
			chat = Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("partnerId", "cafeboss")).setup().get();
			chat.sendBroadcast(new Intent("com.alnedor.visittag.TELMSG").putExtra("sid", "cafeboss").putExtra("message", "어서 오세요")
					.putExtra("date", "20261215").putExtra("time", "101010"));
			waitFor(() -> chat.items.size() == 1);
		}
		final ListView list = (ListView) chat.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null && chat.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		assertEquals(1, list.getCount());
		assertEquals("어서 오세요", text(row(list, 0), R.id.message));
	}
}
