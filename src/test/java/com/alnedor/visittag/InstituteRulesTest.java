/*
 * Tests the parsing and lookup rules under institute search, detail and map. It covers how
 * AInstitute.getMyInstitutes fills positions and flags, how MemberAdapter resets a reused row, the
 * ACategory code tables, and how BestLocation chooses between two last known fixes. answering
 * starts a local HTTP server that gives one fixed JSON reply and points the visittag.server
 * property at it. The caller must stop that server.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.alnedor.adapter.MemberAdapter;
import com.alnedor.bean.ACategory;
import com.alnedor.bean.AInstitute;
import com.alnevo.v234.BestLocation;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Rules the search, detail and map jobs rest on. */
public class InstituteRulesTest extends AppTestBase {

	/** Answers every request with the one JSON text, for answers the stub server never gives. */
	static HttpServer answering(String json) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the property.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			byte[] b = json.getBytes(StandardCharsets.UTF_8);
			// The length sent is the byte count of the UTF-8 body, not the string's char count,
			// which differs for Korean text.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		System.setProperty("visittag.server", "http://127.0.0.1:" + http.getAddress().getPort());
		return http;
	}

	@Test
	public void unknownOwnPositionClearsPositionsAndBadNumbersFallBack() throws Exception {
		ArrayList<AInstitute> list = new ArrayList<AInstitute>();
		// With no own position known, all four matches get -999 for latitude, longitude and
		// distance, whatever the server sent.
		new AInstitute().getMyInstitutes(false, null, "searchWord", "해봄", "전체", "", list);
		assertEquals(4, list.size());
		for (AInstitute a : list) {
			assertEquals(-999.0, a.latitude, 0);
			assertEquals(-999.0, a.longitude, 0);
			assertEquals(-999.0f, a.distance, 0);
		}

		MyApplication.latitude = 37.5;
		MyApplication.longitude = 127.0;
		// With a position set, rows are parsed. Row 9's non-numeric or empty numbers fall back to
		// -999, and JOIN 01 with FAVORITES 02 gives member true and favourite false. Row 8 parses
		// normally and, with no JOIN field, is not a member.
		HttpServer http = answering("{\"RESULT_CODE\":\"0000\",\"COMPANY\":[{\"COMPANY_INDEX\":\"9\",\"COMPANY_POSITION_Y\":\"north\","
				+ "\"COMPANY_POSITION_X\":\"\",\"COMPANY_DISTANCE\":\"far\",\"COMPANY_JOIN\":\"01\",\"COMPANY_FAVORITES\":\"02\"},"
				+ "{\"COMPANY_INDEX\":\"8\",\"COMPANY_POSITION_Y\":\"37.1\",\"COMPANY_POSITION_X\":\"127.1\",\"COMPANY_DISTANCE\":\"1500.5\"}]}");
		try {
			// finally stops the one-off server even if the call throws.
			new AInstitute().getMyInstitutes(false, "s", "", "", "친구", "", list);
		} finally {
			http.stop(0);
		}
		assertEquals(-999.0, list.get(0).latitude, 0);
		assertEquals(-999.0, list.get(0).longitude, 0);
		assertEquals(-999.0f, list.get(0).distance, 0);
		assertEquals(true, list.get(0).bMembership);
		assertEquals(false, list.get(0).bFavorite);
		assertEquals(37.1, list.get(1).latitude, 0);
		assertEquals(1500.5f, list.get(1).distance, 0);
		assertEquals(false, list.get(1).bMembership);
	}

	@Test
	public void aRecycledRowShowsNoCategoryForAnInstituteWithoutOne() {
		ArrayList<AInstitute> list = new ArrayList<AInstitute>();
		list.add(new AInstitute());
		list.add(new AInstitute());
		list.get(0).name = "해봄카페 강남점";
		list.get(0).category = "08";
		list.get(1).name = "새로 연 곳";
		MemberAdapter adapter = new MemberAdapter(app, R.layout.row_member, list);
		View row = adapter.getView(0, null, null);
		assertEquals(ACategory.getName("08"), text(row, R.id.category));
		// Row 0's view is passed back as the convertView for row 1, so the category left from row
		// 0 must be cleared for an institute without one.
		assertEquals("", text(adapter.getView(1, row, null), R.id.category));
	}

	@Test
	public void categoryMappings() {
		assertEquals("03", ACategory.getCodeMappedGoogle(new String[] { "zoo" }));
		// Unknown types are skipped. With bar listed before zoo the result is 08, and with no
		// known type, or an empty array, it is 25.
		assertEquals("08", ACategory.getCodeMappedGoogle(new String[] { "bar", "zoo" }));
		assertEquals("01", ACategory.getCodeMappedGoogle(new String[] { "unknown", "car_dealer" }));
		assertEquals("25", ACategory.getCodeMappedGoogle(new String[] { "unknown" }));
		assertEquals("25", ACategory.getCodeMappedGoogle(new String[0]));
		assertEquals("기타(그 외 나머지)", ACategory.getName("25"));
		// An unknown code gives an empty name, icon 0 and index 0, the same index as code 00.
		assertEquals("", ACategory.getName("99"));
		assertEquals(R.drawable.category_education, ACategory.getIdByCode("06"));
		assertEquals(R.drawable.ic_question, ACategory.getIdByCode("25"));
		assertEquals(0, ACategory.getIdByCode("99"));
		// getRealIndexFromCode returns a position, not the code's number: 25 sits at 17 and 02 at
		// 1.
		assertEquals(17, ACategory.getRealIndexFromCode("25"));
		assertEquals(1, ACategory.getRealIndexFromCode("02"));
		assertEquals(0, ACategory.getRealIndexFromCode("00"));
		assertEquals(0, ACategory.getRealIndexFromCode("99"));
	}

	static Location fix(String provider, double lat, long ageMillis, float accuracy) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(127);
		l.setTime(System.currentTimeMillis() - ageMillis);
		l.setAccuracy(accuracy);
		return l;
	}

	/**
	 * Both providers are enabled with the given last fixes, and the listeners are reset first, so
	 * each call starts fresh. With no fix at all, getLatitude gives -999.
	 */
	double best(Location gps, Location network) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		BestLocation.resetListeners();
		BestLocation.setListeners(app);
		BestLocation.getBestLastKnownLocation();
		return BestLocation.getLatitude();
	}

	@Test
	public void bestLocationPrefersNewerThenMoreAccurateThenSameProvider() {
		// A fix 200 seconds older loses even at 10 m. With 60 seconds between fixes, the newer one
		// loses when it is less accurate across providers, 50 m against 20 m. From the same
		// provider, 120 m still wins, but 300 m loses.
		assertEquals(2, best(fix("gps", 1, 200000, 10), fix("network", 2, 0, 500)), 0);
		assertEquals(1, best(fix("gps", 1, 0, 500), fix("network", 2, 200000, 10)), 0);
		assertEquals(2, best(fix("gps", 1, 0, 50), fix("network", 2, 60000, 20)), 0);
		assertEquals(1, best(fix("gps", 1, 60000, 20), fix("network", 2, 0, 120)), 0);
		assertEquals(2, best(fix("gps", 1, 60000, 20), fix("gps", 2, 0, 120)), 0);
		assertEquals(1, best(fix("gps", 1, 60000, 20), fix("gps", 2, 0, 300)), 0);
		assertEquals(1, best(fix("gps", 1, 0, 20), null), 0);
		assertEquals(-999, best(null, null), 0);
	}
}
