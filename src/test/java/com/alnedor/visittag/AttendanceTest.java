/*
 * Exercises the attendance flow from a read card to the server's log. result starts TagResult with
 * the reader's outcome, card type and unique value, and inOutDialog waits for the in/out dialog it
 * opens. log fetches today's records for the current session straight from the server. The tests
 * cover checking in and out, the detour through Login when the session is missing, guest and
 * unknown cards, every read-failure message, and the log tab of MainActivity with its date range
 * and dividers.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alnedor.bean.AStatistic;
import com.alnedor.bean.AUser;
import com.alnevo.v234.SimpleJava;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class AttendanceTest extends AppTestBase {

	/**
	 * cardResult carries the reader's msg, such as OK or Error:CARD_READ_FAIL, and cardUnique is
	 * the value matched against the server's cards.
	 */
	TagResult result(String cardResult, String type, String unique) {
		return Robolectric.buildActivity(TagResult.class, new Intent(app, TagResult.class).putExtra("cardResult", cardResult)
				.putExtra("cardType", type).putExtra("cardUnique", unique)).setup().get();
	}

	View inOutDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	ArrayList<AStatistic> log() {
		ArrayList<AStatistic> list = new ArrayList<AStatistic>();
		// getNowFormed gives a dashed date, so the dashes are removed to get the compact form that
		// getStatistics takes.
		String today = SimpleJava.getNowFormed().replace("-", "");
		new AStatistic().getStatistics(MyApplication.SESSION_ID, today, today, list);
		return list;
	}

	@Test
	public void attendanceCardInAndOut() throws Exception {
		member("pupil");
		// ACADEMY-GATE is the stub server's card named 정문 at institute 2; with type 03 it opens
		// the in/out dialog.
		final TagResult in = result("OK", "03", "ACADEMY-GATE");
		View dialog = inOutDialog();
		assertEquals("해봄수학학원", text(dialog, R.id.name));
		assertEquals("정문", text(dialog, R.id.card));
		assertEquals("중고등 수학", text(dialog, R.id.description));
		// btnIn records attendance, which then shows as 출석, the name of code 01, in today's first
		// log row.
		dialog.findViewById(R.id.btnIn).performClick();
		waitFor(() -> in.isFinishing());
		assertEquals("처리 되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("출석", log().get(0).type);
		assertEquals("정문", log().get(0).card);

		// btnInfo skips attendance: it opens DetailInstitute for institute 2 with the card's name
		// and finishes TagResult.
		final TagResult info = result("OK", "03", "ACADEMY-GATE");
		inOutDialog().findViewById(R.id.btnInfo).performClick();
		Intent detail = next(info);
		assertEquals(DetailInstitute.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("instituteId"));
		assertEquals("정문", detail.getStringExtra("cardName"));
		assertTrue(info.isFinishing());
	}

	@Test
	public void withoutSessionLoginSendsTheAttendance() throws Exception {
		member("late");
		// Clearing only the session keeps the stored credentials. TagResult therefore sends the
		// user to Login, carrying the pending type 02 from btnOut and whereFrom TAG_RESULT.
		MyApplication.SESSION_ID = null;
		final TagResult out = result("OK", "03", "ACADEMY-GATE");
		inOutDialog().findViewById(R.id.btnOut).performClick();
		waitFor(() -> out.isFinishing());
		assertEquals("출결처리는 로그인이 필요합니다.", ShadowToast.getTextOfLatestToast());
		Intent toLogin = next(out);
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		assertEquals("TAG_RESULT", toLogin.getStringExtra("whereFrom"));
		assertEquals("02", toLogin.getStringExtra("attendanceType"));

		final Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		// Login's own startup work must end, with its progress circle hidden, before the fields
		// are filled in.
		waitFor(() -> login.findViewById(R.id.progcircle).getVisibility() == View.INVISIBLE);
		((TextView) login.findViewById(R.id.id)).setText("late");
		((TextView) login.findViewById(R.id.pw)).setText("pwlate");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing());
		// After logging in, Login sends the pending attendance itself, so today's log shows 퇴석 and
		// Login finishes.
		assertEquals("처리되었습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals("퇴석", log().get(0).type);
	}

	@Test
	public void guestOtherCardsUnknownCardsAndReadOutcomes() throws Exception {
		// No member is logged in here, so btnIn only shows the guest toast, and the dialog stays
		// open until btnBack is pressed.
		result("OK", "03", "ACADEMY-GATE");
		View dialog = inOutDialog();
		dialog.findViewById(R.id.btnIn).performClick();
		assertEquals("비회원입니다.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		dialog.findViewById(R.id.btnBack).performClick();

		// CAFE-COUNTER belongs to institute 1; for it, TagResult goes straight to DetailInstitute
		// with the card name 카운터 and finishes.
		final TagResult counter = result("OK", "03", "CAFE-COUNTER");
		waitFor(() -> counter.isFinishing());
		Intent detail = next(counter);
		assertEquals("1", detail.getStringExtra("instituteId"));
		assertEquals("카운터", detail.getStringExtra("cardName"));

		// An unknown unique value ends TagResult with the card-not-found toast.
		final TagResult unknown = result("OK", "01", "no-such-card");
		waitFor(() -> unknown.isFinishing());
		assertEquals("카드를 찾을수 없습니다.", ShadowToast.getTextOfLatestToast());

		// Each failed outcome maps to its own toast. Error:CARD_READ_FAIL shows its part after the
		// colon behind 읽기 실패:, while Error findAidId has a text of its own.
		String[][] outcomes = { { "CANCEL", "취소되었습니다." }, { "DENY", "사용불가 카드입니다." }, { "DONTKNOW", "카드를 읽지 못했습니다." },
				{ "Error:CARD_READ_FAIL", "읽기 실패:CARD_READ_FAIL" }, { "Error findAidId", "등록카드 읽기 오류." } };
		for (String[] o : outcomes) {
			final TagResult r = result(o[0], null, null);
			waitFor(() -> r.isFinishing());
			assertEquals(o[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void logTabListsTheRangeWithDateDividers() throws Exception {
		AUser user = member("diligent");
		// Both location providers are off and there is no last fix before MainActivity starts.
		location(false, false, null, null);
		// Two records today, code 01 at ACADEMY-GATE and code 04 at CAFE-COUNTER, give the two
		// rows checked below.
		user.registerAttendance(MyApplication.SESSION_ID, "ACADEMY-GATE", "01", "");
		user.registerAttendance(MyApplication.SESSION_ID, "CAFE-COUNTER", "04", "");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.btnLog) != null && main.findViewById(R.id.viewPager) != null);
		main.findViewById(R.id.btnLog).performClick();
		// Page 4 of the pager is the log tab. Its list must have an adapter and both records
		// before rows are read.
		waitFor(() -> pageList(main, 4) != null && pageList(main, 4).getAdapter() != null && pageList(main, 4).getCount() == 2);
		String today = SimpleJava.getNowFormed();
		Button start = (Button) main.findViewById(R.id.btnStart);
		// The default range runs from 30 days before today up to today.
		assertEquals(SimpleJava.getNextDay(today, -30), start.getText().toString());
		assertEquals(today, text(main, R.id.btnEnd));

		ListView list = pageList(main, 4);
		View first = row(list, 0);
		View second = row(list, 1);
		assertEquals(SimpleJava.formatDateWeekday(today.replace("-", "")), text(first, R.id.date));
		// Only the first row of the day shows the divider. 출석 is drawn in red and 외출 in dark gray.
		assertEquals(View.VISIBLE, first.findViewById(R.id.divider).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.divider).getVisibility());
		assertEquals("출석", text(first, R.id.type));
		assertEquals(Color.RED, ((TextView) first.findViewById(R.id.type)).getCurrentTextColor());
		assertEquals("해봄수학학원", text(first, R.id.name));
		assertEquals("외출", text(second, R.id.type));
		assertEquals(Color.DKGRAY, ((TextView) second.findViewById(R.id.type)).getCurrentTextColor());
		assertEquals("카운터", text(second, R.id.card));

		// Two quick taps on btnGet are made while the test holds the server's lock, and the wait
		// proves both requests are in flight at the same time.
		synchronized (server) {
			main.findViewById(R.id.btnGet).performClick();
			main.findViewById(R.id.btnGet).performClick();
			waitFor(() -> waitingForServer() == 2);
		}
		// Once both answers have been applied, the list still holds two rows, not four.
		settle();
		assertEquals(2, pageList(main, 4).getCount());

		// Moving the start date to tomorrow puts the range after today's records, so the next
		// fetch lists none.
		start.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		String tomorrow = SimpleJava.getNextDay(today, 1);
		// DatePicker months count from 0, hence the -1 on the month taken from the dashed date
		// text.
		picker.updateDate(Integer.parseInt(tomorrow.substring(0, 4)), Integer.parseInt(tomorrow.substring(5, 7)) - 1, Integer.parseInt(tomorrow.substring(8)));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> tomorrow.equals(start.getText().toString()));
		main.findViewById(R.id.btnGet).performClick();
		waitFor(() -> pageList(main, 4).getCount() == 0);
	}
}
