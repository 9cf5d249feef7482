/*
 * Checks the ordering and labelling rules of ABoard, AMsg and ChatLogAdapter. A local HTTP server
 * from InstituteRulesTest.answering returns one fixed JSON body per test. Each server is stopped
 * in finally, so a failing assertion does not leave it running.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.alnedor.adapter.ChatLogAdapter;
import com.alnedor.bean.ABoard;
import com.alnedor.bean.AMsg;
import com.alnevo.v234.SimpleJava;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.util.ArrayList;

/** Rules the board and chat jobs rest on. */
public class MessageRulesTest extends AppTestBase {

	/**
	 * An empty BOARD_REF marks a top-level post, which is read back as indexRef "0".
	 */
	static String board(int index, String ref) {
		return "{\"BOARD_INDEX\":" + index + ",\"BOARD_TITLE\":\"t" + index + "\",\"BOARD_REF\":\"" + ref + "\"}";
	}

	@Test
	public void boardIsOrderedByIndexWithRepliesAfterTheirParent() throws Exception {
		// Rows arrive as 9<3, 3, 5, 7<3, 6<5, 4. Parents are sorted ascending, each followed by
		// its own replies in ascending order, giving "3 7<3 9<3 4 5 6<5".
		HttpServer http = InstituteRulesTest.answering("{\"RESULT_CODE\":\"0000\",\"BOARD\":[" + board(9, "3") + "," + board(3, "")
				+ "," + board(5, "") + "," + board(7, "3") + "," + board(6, "5") + "," + board(4, "") + "]}");
		ArrayList<ABoard> items = new ArrayList<ABoard>();
		try {
			new ABoard().getItems(null, "02", "1", items, 100);
			StringBuilder order = new StringBuilder();
			for (ABoard b : items) order.append(b.index).append(b.indexRef.equals("0") ? "" : "<" + b.indexRef).append(" ");
			assertEquals("3 7<3 9<3 4 5 6<5 ", order.toString());
			// With a limit of 2, the first two served rows (9 and 3) are kept and then ordered
			// parent first. The list is refilled, not appended, since its size is 2.
			new ABoard().getItems(null, "02", "1", items, 2);
			assertEquals(2, items.size());
			assertEquals(3, items.get(0).index);
			assertEquals(9, items.get(1).index);
		} finally {
			http.stop(0);
		}
	}

	static String talk(String id, String date, String time) {
		return "{\"USER_ID\":\"" + id + "\",\"USER_NAME\":\"n\",\"USER_AFFILIATION\":\"\",\"MESSAGE_SEND_DATE\":\"" + date
				+ "\",\"MESSAGE_SEND_TIME\":\"" + time + "\",\"MESSAGE_CONTENT\":\"m\"}";
	}

	static String message(String date, String receiver) {
		return "{\"MESSAGE_SEND_DATE\":\"" + date + "\",\"MESSAGE_SEND_TIME\":\"100000\",\"MESSAGE_SENDER\":\"x\",\"MESSAGE_RECEIVER\":\"" + receiver + "\"}";
	}

	@Test
	public void chatListIsNewestFirstAndHidesTodaysDateAtTheTop() throws Exception {
		// Dashes are removed so the dates match the yyyymmdd form the server sends.
		String today = SimpleJava.getNowFormed().replace("-", "");
		String yesterday = SimpleJava.getNextDay(SimpleJava.getNowFormed(), -1).replace("-", "");
		HttpServer http = InstituteRulesTest.answering("{\"RESULT_CODE\":\"0000\",\"MESSAGE\":[" + talk("a", yesterday, "230000") + ","
				+ talk("b", today, "090000") + "," + talk("c", "20250101", "120000") + "," + talk("d", today, "100000") + "]}");
		ArrayList<AMsg> items = new ArrayList<AMsg>();
		try {
			new AMsg().getChatList("s", items);
		} finally {
			http.stop(0);
		}
		// Rows go newest first: today 10:00, today 09:00, yesterday 23:00, then the older date.
		// Today's rows get an empty date, older rows get the weekday form, and times gain colons.
		assertEquals("d b a c", items.get(0).id + " " + items.get(1).id + " " + items.get(2).id + " " + items.get(3).id);
		assertEquals("", items.get(0).date);
		assertEquals("", items.get(1).date);
		assertEquals(SimpleJava.formatDateWeekday(yesterday), items.get(2).date);
		assertEquals("10:00:00", items.get(0).time);
	}

	@Test
	public void conversationShowsOneDatePerDayAndMarksOwnMessages() throws Exception {
		HttpServer http = InstituteRulesTest.answering("{\"RESULT_CODE\":\"0000\",\"MESSAGE\":[" + message("20261201", "p") + ","
				+ message("20261201", "me") + "," + message("20261202", "p") + "," + message("20261201", "p") + "]}");
		ArrayList<AMsg> items = new ArrayList<AMsg>();
		try {
			new AMsg().getChats("s", "p", items);
		} finally {
			http.stop(0);
		}
		// Rows keep the served order, and a date is shown only when it differs from the row above.
		// That is why the second 12-01 is blank but the fourth shows again after 12-02.
		assertEquals("2026-12-01(화)", items.get(0).date);
		assertEquals("", items.get(1).date);
		assertEquals("2026-12-02(수)", items.get(2).date);
		assertEquals("2026-12-01(화)", items.get(3).date);
		// A message addressed to the partner "p" counts as one's own, while one sent to anyone
		// else does not.
		assertEquals(true, items.get(0).isMe);
		assertEquals(false, items.get(1).isMe);
	}

	@Test
	public void chatLogShowsTheAffiliationOnlyWhenLongerThanOneCharacter() {
		ArrayList<AMsg> items = new ArrayList<AMsg>();
		for (String affiliation : new String[] { "본사", "X", "" }) {
			AMsg m = new AMsg();
			m.id = "7";
			m.name = "A";
			m.affiliation = affiliation;
			items.add(m);
		}
		// A two-character affiliation is added after " - ", while "X" and "" are left out. Row 1
		// reuses row 0's view yet loses the affiliation, so recycled views are rewritten.
		ChatLogAdapter adapter = new ChatLogAdapter(app, R.layout.row_chat_log, items);
		FrameLayout parent = new FrameLayout(app);
		View first = adapter.getView(0, null, parent);
		assertEquals("A(7) - 본사", text(first, R.id.id));
		assertEquals("A(7)", text(adapter.getView(1, first, parent), R.id.id));
		assertEquals("A(7)", text(adapter.getView(2, null, parent), R.id.id));
	}
}
