/*
 * Checks pure rules of the attendance beans: how attendance codes and names map to each other, and
 * how AStatistic.getStatistics turns a server answer into display rows. The second test serves a
 * fixed JSON answer from a local HTTP server built by InstituteRulesTest.answering, and stops it
 * whatever happens.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;

import com.alnedor.bean.AAttendance;
import com.alnedor.bean.AStatistic;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.util.ArrayList;

/** Rules the attendance log rests on. */
public class AttendanceRulesTest extends AppTestBase {

	@Test
	public void attendanceCodesAndNamesPair() {
		assertEquals("06", AAttendance.getCode("출장"));
		assertEquals("01", AAttendance.getCode("출석"));
		assertEquals("", AAttendance.getCode("지각"));
		assertEquals("조퇴", AAttendance.getName("03"));
		assertEquals("", AAttendance.getName("09"));
		// Every code in AAttendance.codes must come back from a round trip through its name.
		// Unknown names and unknown codes both give "".
		for (int i = 0; i < AAttendance.codes.length; i++)
			assertEquals(AAttendance.codes[i], AAttendance.getCode(AAttendance.getName(AAttendance.codes[i])));
	}

	static String record(String date, String type) {
		// Builds one ATTENDANCE record; a null date leaves out the ATTENDANCE_DATE key entirely.
		return "{" + (date == null ? "" : "\"ATTENDANCE_DATE\":\"" + date + "\",") + "\"ATTENDANCE_TIME\":\"083000\",\"ATTENDANCE_TYPE\":\"" + type + "\"}";
	}

	@Test
	public void theFirstRecordOfEachDayCarriesTheDivider() throws Exception {
		HttpServer http = InstituteRulesTest.answering("{\"RESULT_CODE\":\"0000\",\"ATTENDANCE\":[" + record("20261201", "01") + ","
				+ record("20261201", "02") + "," + record("20261202", "05") + "," + record(null, "09") + "," + record("20261202", "01") + "]}");
		ArrayList<AStatistic> list = new ArrayList<AStatistic>();
		try {
			new AStatistic().getStatistics("s", "20261201", "20261202", list);
		} finally {
			http.stop(0);
		}
		// Only the first record of each date gets the date with its weekday. The dateless record
		// of unknown type 09 gets an empty date and type. The later 20261202 record gets no date
		// either, so a dateless record in between does not restart the day. Times such as 083000
		// become 08:30:00.
		assertEquals("2026-12-01(화)", list.get(0).checkDate);
		assertEquals("", list.get(1).checkDate);
		assertEquals("2026-12-02(수)", list.get(2).checkDate);
		assertEquals("", list.get(3).checkDate);
		assertEquals("", list.get(4).checkDate);
		assertEquals("출석", list.get(0).type);
		assertEquals("복귀", list.get(2).type);
		assertEquals("", list.get(3).type);
		assertEquals("08:30:00", list.get(0).time);
	}
}
