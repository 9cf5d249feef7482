/*
 * Pins down helper rules that need no screen: Server.getMsgText turns result codes into user
 * messages, and SimpleJava formats dates, weekdays, times, day offsets and distances from compact
 * input strings.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;

import com.alnedor.net.Server;
import com.alnevo.v234.SimpleJava;

import org.junit.Test;

import java.util.Locale;

/** Rules the account and main-screen jobs rest on: server messages and date formats. */
public class RulesTest {

	@Test
	public void serverMessagesForKnownAndUnknownCodes() {
		assertEquals("비밀번호가 틀립니다.", Server.getMsgText("-9911"));
		assertEquals("아이디가 중복됩니다.", Server.getMsgText(Server.RESULT_DUPLICATE_ID));
		// An unknown code comes back unchanged as its own text, and null gives "?" rather than an
		// exception.
		assertEquals("-1234", Server.getMsgText("-1234"));
		assertEquals("?", Server.getMsgText(null));
	}

	@Test
	public void dateWeekdayAndTimeFormats() {
		assertEquals("2026-12-15", SimpleJava.formatDate("20261215"));
		// Input too short for yyyyMMdd is returned as it is, and null gives an empty string.
		assertEquals("2026", SimpleJava.formatDate("2026"));
		assertEquals("", SimpleJava.formatDate(null));
		assertEquals("2026-12-15(화)", SimpleJava.formatDateWeekday("20261215"));
		assertEquals("2027-01-03(일)", SimpleJava.formatDateWeekday("20270103"));
		assertEquals("2026x", SimpleJava.formatDateWeekday("2026x"));
		assertEquals("09:30:05", SimpleJava.formatTime("093005"));
		assertEquals("0930", SimpleJava.formatTime("0930"));
		// Only lengths are checked because the clock moves; 10 and 8 match the shapes that
		// formatDate and formatTime produce.
		assertEquals(10, SimpleJava.getNowFormed().length());
		assertEquals(8, SimpleJava.getTimeFormed().length());
	}

	@Test
	public void nextDayCarriesAcrossMonthAndYearEnds() {
		assertEquals("2026-02-01", SimpleJava.getNextDay("2026-01-31", 1));
		assertEquals("2027-01-01", SimpleJava.getNextDay("2026-12-31", 1));
		assertEquals("2024-02-29", SimpleJava.getNextDay("2024-03-01", -1));
		assertEquals("2026-11-15", SimpleJava.getNextDay("2026-12-15", -30));
	}

	@Test
	public void distanceInMetresOrKilometres() {
		// Fixes the default locale so the decimal point is "." and the thousands separator is ",".
		Locale.setDefault(Locale.US);
		// 850.9 shows as 850m, so metres are cut, not rounded; 1234 gives one decimal (1.2km),
		// while 12999 gives 12km with none.
		assertEquals("850m", SimpleJava.formatDistance(850.9f));
		assertEquals("1.2km", SimpleJava.formatDistance(1234f));
		assertEquals("12km", SimpleJava.formatDistance(12999f));
		assertEquals("1,234km", SimpleJava.formatDistance(1234567f));
	}
}
