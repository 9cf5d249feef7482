/*
 * Drives the notice, FAQ and Q&A board screens under Robolectric against the shared test server
 * and checks what their lists and post dialogs show. open builds a board activity for one
 * institute and waits for its first load, and list, titles, read and fill then work on that
 * activity's ListView and the latest alert dialog. read remembers the dialog that was showing
 * before the tap, so reading the same row twice still returns a newly opened dialog. Tests that
 * change MyApplication.SESSION_ID put the saved value back before going on.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.bean.ABoard;
import com.alnedor.net.Server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BoardTest extends AppTestBase {

	<T extends Activity> T open(Class<T> board, String institute) throws Exception {
		// setup() runs the activity up to resumed, and the instituteId extra names the institute
		// whose board is listed.
		final T a = Robolectric.buildActivity(board, new Intent(app, board).putExtra("instituteId", institute)).setup().get();
		// A hidden progress circle is taken as the end of the first load, so an assertion made
		// before this wait could see an empty list.
		waitFor(() -> a.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		return a;
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Each row's title is followed by a ';', so one row gives "title;" and an empty list gives
		// "". Reply rows keep the indent prefix the list shows.
		for (int i = 0; i < list.getCount(); i++) sb.append(text(row(list, i), R.id.title)).append(";");
		return sb.toString();
	}

	/** Taps row i and waits for the post's dialog. */
	static View read(Activity a, int i) throws Exception {
		// Without this, a dialog still showing from an earlier read would meet the wait below at
		// once, and the old post would be returned.
		final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list(a)).performItemClick(i);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * Sets the title and body of a write or reply form and presses its left button to submit. It
	 * doesn't wait for the result, so callers wait on the row count or the progress circle.
	 */
	static void fill(View form, String title, String text) {
		((TextView) form.findViewById(R.id.name)).setText(title);
		((TextView) form.findViewById(R.id.text)).setText(text);
		form.findViewById(R.id.btnLeft).performClick();
	}

	@Test
	public void noticeAndFaqListAndRead() throws Exception {
		Notice notice = open(Notice.class, "1");
		assertEquals("신메뉴 출시;", titles(list(notice)));
		View post = read(notice, 0);
		assertEquals("공지", text(post, R.id.headline));
		assertEquals("신메뉴 출시", text(post, R.id.title));
		assertEquals("2026-12-01", text(post, R.id.date));
		assertEquals("김사장", text(post, R.id.writer));
		assertEquals("딸기 라떼가 나왔습니다.", text(post, R.id.text));
		// On a notice the dialog's left button, the reply button on Q&A, is hidden.
		assertEquals(View.GONE, post.findViewById(R.id.btnLeft).getVisibility());

		Faq faq = open(Faq.class, "1");
		assertEquals("주차 되나요?;", titles(list(faq)));
		View answer = read(faq, 0);
		assertEquals("FAQ", text(answer, R.id.headline));
		assertEquals("건물 지하 주차장 1시간 무료입니다.", text(answer, R.id.text));
	}

	@Test
	public void qnaWriteAndReplyUnderItsParent() throws Exception {
		member("asker");
		final Qna qna = open(Qna.class, "2");
		// Institute 2's Q&A starts empty, so the counts below are exactly the posts this test
		// makes.
		assertEquals(0, list(qna).getCount());
		qna.findViewById(R.id.btnWrite).performClick();
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// A body of one space is refused with the toast below, so blank text counts as missing.
		// The form stays usable for the second fill.
		fill(form, "휴원 언제예요?", " ");
		assertEquals("제목과 내용을 입력하세요.", ShadowToast.getTextOfLatestToast());
		fill(form, "휴원 언제예요?", "알려주세요");
		waitFor(() -> list(qna).getCount() == 1);
		qna.findViewById(R.id.btnWrite).performClick();
		fill(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "교재 문의", "어디서 사나요");
		waitFor(() -> list(qna).getCount() == 2);

		View first = read(qna, 0);
		assertEquals("Q&A", text(first, R.id.headline));
		assertEquals("이름asker", text(first, R.id.writer));
		assertEquals("댓글달기", text(first, R.id.btnLeft));
		first.findViewById(R.id.btnLeft).performClick();
		View reply = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("휴원 언제예요?의 댓글", text(reply, R.id.title));
		fill(reply, "답변", "다음 주 월요일입니다");
		waitFor(() -> list(qna).getCount() == 3);
		// The reply is listed right under its parent and before the later question, with three
		// spaces and a └ mark in front of its title.
		assertEquals("휴원 언제예요?;   \u2514 답변;교재 문의;", titles(list(qna)));

		View replyPost = read(qna, 1);
		assertEquals("다음 주 월요일입니다", text(replyPost, R.id.text));
		// A reply can't be replied to, so its left button is hidden.
		assertEquals(View.GONE, replyPost.findViewById(R.id.btnLeft).getVisibility());

		// a post and a reply that the server refuses leave the rows that were read as they were
		String mine = MyApplication.SESSION_ID;
		// With a session id the server refuses, none of the row actions, the new question or the
		// reply may change the list.
		MyApplication.SESSION_ID = "expired";
		replyPost.findViewById(R.id.btnRight).performClick();
		read(qna, 2).findViewById(R.id.btnRight).performClick();
		qna.findViewById(R.id.btnWrite).performClick();
		fill(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "새 질문", "있어요");
		// This waits on the circle and not on a count, because a refused write changes no count.
		waitFor(() -> qna.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		read(qna, 0).findViewById(R.id.btnLeft).performClick();
		fill(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "재질문", "화요일은요");
		waitFor(() -> qna.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		assertEquals("휴원 언제예요?;   \u2514 답변;교재 문의;", titles(list(qna)));
		MyApplication.SESSION_ID = mine;

		ABoard answer = (ABoard) list(qna).getAdapter().getItem(1);
		member("other");
		// delete returns a String array. With another member's session, element 1 is the
		// access-error code, and with the author's session, element 0 is "true".
		assertEquals(Server.RESULT_ACCESS_ERROR, answer.delete(MyApplication.SESSION_ID, "02")[1]);
		assertEquals("true", answer.delete(mine, "02")[0]);

		// With no session the board is loaded as a guest: the deleted reply is gone and the write
		// button gets no listener.
		MyApplication.SESSION_ID = null;
		Qna guest = open(Qna.class, "2");
		assertEquals("휴원 언제예요?;교재 문의;", titles(list(guest)));
		assertFalse(guest.findViewById(R.id.btnWrite).hasOnClickListeners());
	}

	@Test
	public void boardListsChangeOnTheMainThreadAndAPostAfterLeavingIsNotShown() throws Exception {
		member("reader");
		ABoard question = new ABoard();
		question.title = "영업시간 문의";
		question.text = "몇 시까지 하나요";
		question.indexRef = "0";
		// Gives institute 1's Q&A one row, which matches the single row its notice and FAQ already
		// have, so every board below expects one row.
		question.register(MyApplication.SESSION_ID, "1", "02");
		for (Class<? extends Activity> board : java.util.Arrays.asList(Notice.class, Faq.class, Qna.class)) {
			final Activity a;
			// The board is built while the server's lock is held. After joinWorkers the adapter
			// must still report 0, because the rows reach the list only on the main thread.
			synchronized (server) {
				a = Robolectric.buildActivity(board, new Intent(app, board).putExtra("instituteId", "1")).setup().get();
			}
			joinWorkers(board);
			assertEquals(0, list(a).getAdapter().getCount());
			waitFor(() -> list(a).getCount() == 1);

			android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			// The tap and the back press happen while the server is held, so the post's answer
			// arrives after the screen is left. Once the workers and the main looper are drained,
			// no new dialog may have appeared.
			synchronized (server) {
				shadowOf(list(a)).performItemClick(0);
				a.findViewById(R.id.btnBack).performClick();
			}
			joinWorkers(board);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
